package unnamed;

/**
 * Callback that receives values one byte at a time.
 */
public interface ByteListener
{		
	/**
	 * 接收一个字节值.
	 * @param value byte
	 */
        public abstract void accept(byte value);
}
