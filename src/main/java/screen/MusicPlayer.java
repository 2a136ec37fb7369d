/*
 * Plays one looping MIDI track at a time from /music/<id>.mid. It skips reloading when the
 * requested track is already playing and stops instead when GameCanvas.soundEnabled is false.
 */
package screen;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐播放器
 */
public final class MusicPlayer {
    private Player player; //音频播放器
    
    /**
     * -1 before any track. It is updated even when sound is off, so later calls compare against
     * the last request.
     */
    private int currentTrack = -1; //当前播放音乐
    
    private int volume = 50; //当前音量
    
	/**
	 * 创建播放器
	 * @param musicName 音乐路径
	 * @param type 音频类型
	 */
	private Player createPlayer(String musicName, String type)
    {
		// Returns a realized and prefetched player, or null if the resource or the player cannot
		// be created.
		try
        {
            //创建player
            InputStream stream = this.getClass().getResourceAsStream(musicName);
            Player player = Manager.createPlayer(stream, type);
            //播放准备
            player.realize();
            player.prefetch();
            return player;
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
		return null;
	}
    
    /**
     * 停止播放
     */
    public final void stopPlayer()
    {
        try
        {
            // The CLOSED check lets this be called repeatedly; player keeps pointing at the closed
            // instance.
            if(player != null && player.getState() != Player.CLOSED)
            {
                player.stop();
                player.close();
            }
        }
        catch (MediaException e)
        {
        }
    }
    
    /**
     * 播放音乐
     * @param musicId 音乐ID
     */
    public final void playTrack(int musicId)
    {
        try
        {
            boolean playing = false;
            if(currentTrack != musicId)
            {
                stopPlayer();
            }
            if(player != null)
            {
                // Read after the possible stop, so it is true only when the same track is still
                // running.
                playing = player.getState() == Player.STARTED;
            }
            int oldMusic = currentTrack;
            currentTrack = musicId;
            //是否播放声音
            if(!GameCanvas.soundEnabled)
            {
                stopPlayer();
                return;
            }
            //音乐正在播放
            if(playing && oldMusic == musicId)
            {
                return;
            }
            //播放新音乐
            stopPlayer();
            player = createPlayer("/music/"+musicId+".mid", "audio/midi");
            //播放
            player.setLoopCount(-1);
            
    		// The -1 loop count above repeats forever. The volume uses the 0–100 scale, here 50.
    		// Any failure, including a null player, is swallowed and leaves no music.
    		VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
    		vc.setLevel(volume);
    		
            player.start();
        }
        catch (Exception err)
        {
            //播放失败时忽略
        }
    }
}
