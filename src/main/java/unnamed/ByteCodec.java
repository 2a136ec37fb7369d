/*
 * Static helpers for three jobs: classifying the SIM by its SMS center number, short
 * open-use-close access to named RMS record stores, and a byte format for stored values. A value
 * goes through swapEncode and is then framed by wrapWithLength into a packArrays blob of three
 * arrays: a 4-byte little-endian length, the payload and fixed trailer bytes. Decoding unpacks the
 * blob and reads only the middle array. The store helpers open with create enabled and close when
 * done; errors are printed and come back as null or false instead of being thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ByteCodec {
    /**
     * Appended as the third array by wrapWithLength; decoding never reads it.
     */
    private static byte[] saltBytes = new byte[]{-1, -32, 3, -3};
    protected static int cardType = 0;
    private static int unicomType = 1;
    private static int otherType = 2;

    // classifies the SIM by the prefix of its SMS center number
    protected static int detectCardType() {
        // Returns 0 for the first prefix group (for example "+86138..."), unicomType (1) for the
        // second group, and otherType (2) for any other number or when no number is available.
        String s = getSmsCenter();
        if (s == null) {
            return otherType;
        }
        if (s.startsWith("138") || s.startsWith("+138") || s.startsWith("+86138")) {
            return 0;
        }
        if (s.startsWith("+86130") || s.startsWith("0086130") || s.startsWith("130") || s.startsWith("+130")) {
            return unicomType;
        }
        return otherType;
    }

    /**
     * Reads the SMS center property. A blank value or the literal "null" becomes null, and so does
     * an exception, so callers only need a null check.
     */
    public static String getSmsCenter() {
        try {
            String s = System.getProperty("wireless.messaging.sms.smsc");
            System.out.println((new StringBuffer()).append("getCardType ").append('\u77ed').append('\u4fe1').append('\u4e2d').append('\u5fc3').append('\u53f7').append('\u7801').append('\uff1a').append(s).toString());
            if (s == null || s.trim().equals("") || s.trim().equals("null")) {
                s = null;
            }
            return s;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the store if it is missing. Returns null on failure, and closeStore accepts that
     * null.
     */
    private static RecordStore openStore(String s) {
        try {
            return RecordStore.openRecordStore(s, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    private static void closeStore(RecordStore recordstore) {
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (RecordStoreNotOpenException recordstorenotopenexception) {
                recordstorenotopenexception.printStackTrace();
            } catch (RecordStoreException recordstoreexception) {
                recordstoreexception.printStackTrace();
            }
        }
    }

    protected static void touchStore(String s) {
        RecordStore recordstore = openStore(s);
        closeStore(recordstore);
    }

    /**
     * Replaces record 1. RMS setRecord throws when record 1 does not exist; that error is caught
     * and printed, so a new store needs appendRecord before write has any effect.
     */
    protected static void write(String s, int i, byte[] abyte0) {
        RecordStore recordstore = openStore(s);
        try {
            recordstore.setRecord(1, abyte0, 0, abyte0.length);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            closeStore(recordstore);
        }
    }

    /**
     * RMS record IDs start at 1 and only grow, so a next ID above 1 means a record has been added
     * at some point.
     */
    protected static boolean hasRecords(String s, int i) {
        RecordStore recordstore = openStore(s);
        boolean flag = false;
        try {
            if (recordstore.getNextRecordID() > 1) {
                flag = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            closeStore(recordstore);
        }
        return flag;
    }

    /**
     * On a new store the first added record gets ID 1, the record that write and readRecord use.
     */
    protected static void appendRecord(String s, byte[] abyte0) {
        RecordStore recordstore = openStore(s);
        try {
            recordstore.addRecord(abyte0, 0, abyte0.length);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            closeStore(recordstore);
        }
    }

    /**
     * Returns the bytes of record 1, or null if the store cannot be opened or the record is
     * absent.
     */
    protected static byte[] readRecord(String s, int i) {
        RecordStore recordstore = openStore(s);
        byte[] abyte0 = null;
        try {
            abyte0 = recordstore.getRecord(1);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            closeStore(recordstore);
        }
        return abyte0;
    }

    /**
     * Each element must be a byte[]. It is written as a 4-byte big-endian length and then its
     * bytes, with no count header, which is the format unpackVectors reads. Two elements of 3 and
     * 5 bytes give 4+3+4+5 = 16 bytes. Any error gives null.
     */
    protected static byte[] packVectors(Vector vector) {
        byte[] abyte0 = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();) {
                byte[] abyte1 = (byte[]) enumeration.nextElement();
                dataoutputstream.writeInt(abyte1.length);
                System.out.println((new StringBuffer()).append("oneData.length= ").append(abyte1.length).toString());
                dataoutputstream.write(abyte1);
            }

            dataoutputstream.flush();
            bytearrayoutputstream.flush();
            abyte0 = bytearrayoutputstream.toByteArray();
        } catch (Exception exception) {
            abyte0 = null;
            exception.printStackTrace();
        } finally {
            try {
                dataoutputstream.close();
            } catch (Exception exception6) {
                exception6.printStackTrace();
            }
            try {
                bytearrayoutputstream.close();
            } catch (Exception exception7) {
                exception7.printStackTrace();
            }
        }
        return abyte0;
    }

    /**
     * Writes a count header, then a length and the bytes for each array. Arrays of 4, 6 and 4
     * bytes give 4 + (4+4) + (4+6) + (4+4) = 30 bytes.
     */
    protected static byte[] packArrays(byte[][] abyte0) {
        byte[] abyte1 = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            dataoutputstream.writeInt(abyte0.length);
            for (int i = 0; i < abyte0.length; i++) {
                dataoutputstream.writeInt(abyte0[i].length);
                dataoutputstream.write(abyte0[i], 0, abyte0[i].length);
            }

            dataoutputstream.flush();
            bytearrayoutputstream.flush();
            abyte1 = bytearrayoutputstream.toByteArray();
        } catch (Exception exception) {
            abyte1 = null;
            exception.printStackTrace();
        } finally {
            try {
                dataoutputstream.close();
            } catch (Exception exception5) {
                exception5.printStackTrace();
            }
            try {
                bytearrayoutputstream.close();
            } catch (Exception exception6) {
                exception6.printStackTrace();
            }
        }
        return abyte1;
    }

    /**
     * Reverses packArrays: it reads the count and then each length-prefixed array. Any read error
     * gives null.
     */
    protected static byte[][] unpackArrays(byte[] abyte0) {
        byte[][] abyte1 = null;
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try {
            int i = datainputstream.readInt();
            abyte1 = new byte[i][];
            for (int j = 0; j < abyte1.length; j++) {
                i = datainputstream.readInt();
                abyte1[j] = new byte[i];
                datainputstream.read(abyte1[j]);
            }
        } catch (Exception exception) {
            abyte1 = null;
            exception.printStackTrace();
        } finally {
            try {
                datainputstream.close();
            } catch (Exception exception6) {
                exception6.printStackTrace();
            }
            try {
                bytearrayinputstream.close();
            } catch (Exception exception7) {
                exception7.printStackTrace();
            }
        }
        return abyte1;
    }

    /**
     * Reads length-prefixed chunks until no bytes remain. On an error it returns an empty vector
     * rather than null.
     */
    protected static Vector unpackVectors(byte[] abyte0) {
        Vector vector = new Vector();
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try {
            while (datainputstream.available() > 0) {
                int i = datainputstream.readInt();
                System.out.println((new StringBuffer()).append("dataLength= ").append(i).toString());
                byte[] abyte1 = new byte[i];
                datainputstream.read(abyte1);
                vector.addElement(abyte1);
            }
        } catch (Exception exception) {
            vector.removeAllElements();
            exception.printStackTrace();
        } finally {
            try {
                datainputstream.close();
            } catch (Exception exception6) {
                exception6.printStackTrace();
            }
            try {
                bytearrayinputstream.close();
            } catch (Exception exception7) {
                exception7.printStackTrace();
            }
        }
        return vector;
    }

    // packs [little-endian length, payload, trailer bytes]
    private static byte[] wrapWithLength(byte[] abyte0) {
        byte[] abyte1 = null;
        int i = abyte0.length;
        byte[] abyte2 = new byte[4];
        for (byte byte0 = 0; byte0 < abyte2.length; byte0++) {
            // Byte k holds bits 8k to 8k+7 of the length, so a length of 300 becomes {44, 1, 0,
            // 0}.
            abyte2[byte0] = (byte) (i >> (byte0 << 3));
        }

        abyte1 = packArrays(new byte[][]{abyte2, abyte0, saltBytes});
        return abyte1;
    }

    /**
     * Stores the decimal text of the number, so 42 is encoded as the string "42"; bytesToInt
     * parses it back.
     */
    protected static byte[] intToBytes(int i) {
        byte[] abyte0 = null;
        abyte0 = swapEncode(String.valueOf(i));
        abyte0 = wrapWithLength(abyte0);
        return abyte0;
    }

    protected static byte[] encodeString(String s) {
        byte[] abyte0 = null;
        abyte0 = swapEncode(s);
        abyte0 = wrapWithLength(abyte0);
        return abyte0;
    }

    /**
     * Decodes only the payload at index 1; the length prefix and the trailer are not checked
     * against it.
     */
    protected static int bytesToInt(byte[] abyte0) {
        byte[][] abyte1 = unpackArrays(abyte0);
        String s = null;
        byte[] abyte2 = abyte1[1];
        s = swapDecode(abyte2);
        int i = Integer.parseInt(s);
        return i;
    }

    protected static String decodeString(byte[] abyte0) {
        String s = null;
        byte[][] abyte1 = unpackArrays(abyte0);
        s = swapDecode(abyte1[1]);
        return s;
    }

    // swaps each byte pair and shifts every byte down by 63
    private static byte[] swapEncode(String s) {
        // Uses the platform default charset. With odd length the last byte is only shifted, not
        // swapped. Example: "abc" is 97,98,99 and becomes 35,34,36.
        byte[] abyte0 = s.getBytes();
        byte[] abyte1 = abyte0;
        int i = 0;
        if (abyte1.length % 2 == 0) {
            i = abyte1.length;
        } else {
            i = abyte1.length - 1;
            abyte1[i] = (byte) (abyte1[i] - 63);
        }
        for (int j = 0; j < i; j += 2) {
            byte byte0 = abyte1[j];
            abyte1[j] = (byte) (abyte1[j + 1] - 63);
            abyte1[j + 1] = (byte) (byte0 - 63);
        }

        return abyte0;
    }

    // reverses swapEncode in place
    private static String swapDecode(byte[] abyte0) {
        // Changes the caller's array in place. Adding 63 in byte arithmetic undoes the subtraction
        // exactly for any byte value, so 35,34,36 gives back "abc".
        byte[] abyte1 = abyte0;
        int i = 0;
        if (abyte1.length % 2 == 0) {
            i = abyte1.length;
        } else {
            i = abyte1.length - 1;
            abyte1[i] = (byte) (abyte1[i] + 63);
        }
        for (int j = 0; j < i; j += 2) {
            byte byte0 = abyte1[j];
            abyte1[j] = (byte) (abyte1[j + 1] + 63);
            abyte1[j + 1] = (byte) (byte0 + 63);
        }

        return new String(abyte0);
    }
}
