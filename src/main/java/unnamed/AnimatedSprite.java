package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵图数据类
 * 存储精灵图的图片、瓦片数组、帧数据、序列数据等
 * 用于精灵图的渲染和动画控制
 */
public final class AnimatedSprite extends UnitStats {
	
	/**
	 * Each entry is drawn by this sprite; nothing in this class reads or fills it.
	 */
	public Vector layers = new Vector();
	
	public boolean visible = false;
	
	/** 序列播放完毕后切换到的序列ID */
	public byte nextSequence = 0;
	
	/** 是否等待序列切换 */
	public boolean pendingSequenceChange = false;
	
	/**
	 * Not read or written in this class.
	 */
	public byte priority;
	
	public byte loopStart;
	
	public byte loopEnd;
	
	public byte category = 9;
	
	public byte flags2 = 0;
	
	/**
	 * Allocated only by the byte constructor; the other constructor leaves it null.
	 */
	public byte[] buffer2;
	
	public short[] frameSpeeds;
	
	/**
	 * Allocated with three slots by the int constructor only.
	 */
	public short[] stateCounters;
	
	/** 行走与剧情状态：0自由 1对话 2脚本控制 3奖励 4交谈 5选项 7存档提示 8存档 9不存 */
	public int state = 0;
	public boolean animating, moving;
	public int action, actionTime, moveSpeed = 5, moveDelay;
	/** 跟随者的足迹 */
	public Vector path = new Vector();
	
	/**
	 * 构造函数
	 * @param cls 类型，为 5 时分配 10 张图片，否则分配 2 张
	 */
	public AnimatedSprite(int cls) {
		if(cls == 5)
			images = new Image[10];
		else
			images = new Image[2];
		// The class value is kept in rank; advanceFrame checks rank 41 for its chained sequences.
		rank = (byte)cls;
		
		stateCounters = new short[3];
	}

	/**
	 * 构造函数
	 */
	public AnimatedSprite(byte size) {
		// This constructor sets no images, counters or rank, so the drawing methods need setImages
		// and reset first.
		buffer2 = new byte[size];
	}

	/**
	 * 绘制精灵到图形上下文
	 * @param g 图形上下文
	 */
	public final void paint(Graphics g)
	{
		// Each cellMap row holds pairs of (frame, duration), so frame index n starts at element n
		// << 1.
		ImageDrawer.drawSpriteFrames(g, images, tileIds, tileTable, cellMap[count][slotIds[0] << 1], drawX, drawY, slotIds[2]);
		// Advance after drawing, so the frame just shown keeps its full duration.
		advanceFrame(slotIds, count);
	}

	/**
	 * 在指定位置绘制精灵
	 * @param g 图形上下文
	 * @param x X坐标
	 * @param y Y坐标
	 */
	public final void paintAt(Graphics g, int x, int y)
	{
		ImageDrawer.drawSpriteFrames(g, images, tileIds, tileTable, cellMap[count][slotIds[0] << 1], x, y, slotIds[2]);
		advanceFrame(slotIds, count);
	}

/**
 * 动画推进机制
 * 帧持续时间计数器耗尽时切换到下一帧；
 * 序列播放完毕时回到第一帧，并按需要切换序列
 * @param state 状态数组，state[0] 为当前帧索引，state[1] 为帧持续时间计数器
 * @param sequence 序列索引
 */
private void advanceFrame(short[] state, int sequence)
{

	// state[1] counts down once per paint; at zero or below the next frame starts.
	if (state[1] <= 0)
	{

		state[0] = (short) (state[0] + 1); 
		// The number of frames is half the row length, since each frame takes two shorts.
		if (state[0] >= cellMap[sequence].length / 2)

		{
			// A queued sequence change happens only at the end of a full pass, never in the
			// middle.
			if (pendingSequenceChange)
			{
				count = nextSequence;
				pendingSequenceChange = false;
			}
			// With rank 41, sequences 7, 8 and 9 lead into the next one and end at 10; 13 leads to
			// 14.
			if(rank == 41 && count == 7)
            {
                count = 8;
            }
            else if(rank == 41 && count == 8)
            {
                count = 9;
            }
            else if(rank == 41 && count == 9)
            {
                count = 10;
            }
            else if(rank == 41 && count == 13)
            {
                count = 14;
            }
			state[0] = 0;
			
			// Load the duration of frame 0 and use up one tick now, the same as the non-wrapping
			// path below.
			state[1] = cellMap[count][(state[0] * 2) + 1];
			state[1] = (short) (state[1] - 1);
			return;
		}
		state[1] = cellMap[sequence][(state[0] * 2) + 1]; 
	}
	state[1] = (short) (state[1] - 1);  
}

	/**
	 * 设置当前动画序列
	 * @param index 序列索引
	 */
	public final void setSequence(int index) {
		count = index;
	}

	/**
	 * 设置镜像标志
	 * @param flag 镜像标志
	 */
	public final void setMirror(int flag)
	{
		slotIds[2] = (byte)flag;
	}

	
	/**
	 * 重置当前帧
	 */
	public final void resetFrame()
	{
		slotIds[0] = 0;
	}

	/**
	 * 更改纵坐标
	 * @param index 偏移索引
	 */
	public final void moveVertical(int index) {
		// Step size is fixed at 6. The new value is old + 6 * signs[index] + slotB[1], stored in
		// both posY and homeY.
		slotA[1] = 6;
		homeY = posY;
		homeY += slotA[1] * signs[index] + slotB[1];
		posY = homeY;
		homeY = posY;
	}

	/**
	 * 更改横坐标
	 * @param index 偏移索引
	 */
	public final void moveHorizontal(int index) {
		// Same as moveVertical on the X pair: old + 6 * signs[index] + slotB[0].
		slotA[0] = 6;
		homeX = posX;
		homeX += (slotA[0] * signs[index]) + slotB[0];
		posX = homeX;
		homeX = posX;
	}

	/**
	 * 设置偏移量
	 * @param dx X偏移量
	 * @param dy Y偏移量
	 */
	public final void setOffset(int dx, int dy)
	{
		drawX = posX + dx;
		drawY = posY + dy;
	}

	/**
	 * 限制状态值在合法范围内
	 */
	public final void clampState()
	{
		// A negative sequence index is mirrored, so -3 becomes 3, and then clamped to the last
		// row.
		if (count < 0)
		{
			count = -count;
		}
		if (count >= cellMap.length)
		{
			count = cellMap.length - 1;
		}
		// The order matters: the frame is checked against the clamped sequence, then the tick is
		// checked against that frame's duration.
		if (slotIds[0] >= cellMap[count].length / 2)
		{
			slotIds[0] = 0;
		}
		if (slotIds[1] > cellMap[count][(slotIds[0] << 1) + 1] - 1)
		{
			slotIds[1] = 0;
		}
	}

	/**
	 * 设置位置
	 * @param x X坐标
	 * @param y Y坐标
	 */
	public final void setPosition(int x, int y)
	{
		this.posX = x;
		this.homeX = x;
		
		this.drawX = x;

		this.posY = y;
		this.homeY = y;
		this.drawY = y;
	}

	/**
	 * 设置图片数组
	 * @param imgs 图片数组
	 * @param t0 瓦片索引数组
	 * @param t1 瓦片块数据数组
	 * @param t2 精灵帧数据数组
	 * @param fs 附加数据数组
	 */
	public final void setImages(Image[] imgs, short[] t0, short t1[][], short t2[][], short fs[])
	{
		images = imgs;
		tileIds = t0;
		tileTable = t1;
		cellMap = t2;
		frameSpeeds = fs;
	}

	/**
	 * 重置动画状态
	 */
	public final void reset()
	{
		// Needs cellMap to be set already; starts on frame 0 with that frame's full duration from
		// sequence 0.
		slotIds = new short[3];
		slotIds[0] = 0;
		slotIds[1] = cellMap[0][(slotIds[0] << 1) + 1];
	}
}
