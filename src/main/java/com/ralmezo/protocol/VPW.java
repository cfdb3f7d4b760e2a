/*
 * Builds outgoing VPW messages and reassembles incoming ones over a Commbox link. enterSystem
 * configures the box, sends an ID request and then sets the parameter bits that pack and unpack
 * check first, so neither does real work until enterSystem succeeds or setParameter sets those
 * bits. pack puts the three header fields in front of the data and appends an inverted CRC byte.
 * unpack rewrites the received Frame in place, merging sequence-numbered 11-byte blocks into
 * single messages.
 */
package com.ralmezo.protocol;

import android.util.Log;

import com.ralmezo.comm.Commbox;
import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Frame;

public class VPW implements Protocol
{
	private short headByte = 0;
	private short targetByte = 0;
	private short sourceByte = 0;
	/**
	 * Bit 0x800 enables pack and bit 0x1000 enables unpack; it starts at 0, and the 0x1DFF set by
	 * enterSystem has both bits.
	 */
	private int parameter = 0; // 协议参数
	
	public VPW()
	{
		
	}
	
	/**
	 * 构造函数
	 * @param head_byte - 包格式域
	 * @param target_byte - 模块地址域(target byte)
	 * @param source_byte - 发送源地址域(source byte)
	 */
	public VPW(short head_byte, short target_byte, short source_byte)
	{
		this.headByte = head_byte;
		this.targetByte = target_byte;
		this.sourceByte = source_byte;
	}

	@Override
	public Frame pack(DataArray data)
	{
		// The header plus data must fit in these 20000 entries, so data may hold at most 19996
		// bytes.
		short[] dummy = new short[20000];
		int i = 0;
		short crc = 0xFF;
		
		Frame frames = new Frame(1);
		
		/* accept this protocol ? */
		if ((parameter & 0x800) == 0)
		{
			// With the enable bit clear the caller gets a Frame holding no messages, not null.
			return frames;
		}
		
		dummy[0] = headByte;	/* 包头 */
		dummy[1] = targetByte;	/* 目标地址 */
		dummy[2] = sourceByte;	/* 源地址 */
		
		for (i = 0; i < data.length(); i++)
		{
			dummy[3 + i] = data.get(i);	/* 数据 */
		}

		/* CRC校验 */
		for (i = 0; i < 3 + data.length(); i++)
		{
			// After this loop i equals 3 plus the data length, which is where the check byte goes.
			crc = getCRC(dummy[i], crc);
		}
		// Only the low 8 bits of crc are used, inverted, and i++ turns i into the length; two data
		// bytes give a 6-entry array.
		dummy[i++] = (short) (~(crc & 0xFF) & 0xFF);

		/* 计算校验结束 */
		frames.add(new DataArray(dummy, i));

		return frames;
	}

	@Override
	public void unpack(Frame inMsg)
	{
		int i = 0, j = 0;
		
		// 一个数据过滤程序，降低数据应用层处理复杂度和程序条件判定的级数
		// 主要就是过滤每条VPW数据返回帧公共的开始两个播的公共字节
		// 如协议为: {0x48,0x6B,0x48,0x6B,0x00,0xC0,0x38,0xF1,0xFF,0x18,0x6D,0x1E,0xF7,0x48,0x6B,0x48,0x6B,0x00,0xC0,0x38,0xF1,0x00,0x19,0x95,0x73,0x00,0x15,0xC3,0x98,0x07,0xE1,0xE5,0x48,0x6B,0x48,0x6B,0xC0,0x38,0xF1,0x20,0x02,0x1E,0x00,0x00,0x00,0x00,0x00,
		//0x0D}
		// 那么需要过滤掉所有的0x48,0x6B
		// message processor
		Frame outMsg = new Frame();
		DataArray tmp_message = new DataArray();

		if ((parameter & 0x1000) == 0)
		{
			// Returning here leaves inMsg unchanged.
			return;
		}

		// seq is the block number expected next; it carries across input arrays, so one message
		// may span several entries of inMsg.
		short seq = 1;

		for (i = 0; i < inMsg.count(); i++)
		{
			DataArray one_msg_array = inMsg.get(i);
			
			Log.d("xtool", "in data: " + one_msg_array.toString());
			
			if (one_msg_array.length() >= 11)
			{
				// When the first two bytes match, block parsing starts one byte later.
				j = (short) ((one_msg_array.get(0) == one_msg_array.get(1)) ? 1 : 0);

				for (; j < one_msg_array.length(); j = j + 11)
				{
					// Byte 5 of each block is its sequence number; 1 starts a new message and
					// first flushes any pending one.
					if (one_msg_array.get(j + 5) == 1)
					{
						if (tmp_message.length() > 0)
						{
							outMsg.add(tmp_message);
							tmp_message = new DataArray();
						}

						// calculate address and cmd
						int k;
						for (k = j + 3; k < j + 5; k++)
						{
							tmp_message.add(one_msg_array.get(k));
						}
						// Skips the sequence byte, so a first block contributes bytes 3, 4 and 6
						// to 9, six bytes in all.
						k++;

						// copy data
						for (; k < j + 10; k++)
						{
							tmp_message.add(one_msg_array.get(k));
						}

						seq = 2; // first message
					}
					else if (one_msg_array.get(j + 5) == seq)
					{
						// following message
						int k = j + 3 + 3; // original point

						// copy data
						for (; k < j + 10; k++)
						{
							tmp_message.add(one_msg_array.get(k));
						}

						// Continuation blocks add bytes 6 to 9 only; blocks numbered 1, 2, 3 yield
						// 6 + 4 + 4 = 14 bytes.
						seq++;
					}
					else
					{
						// A block out of order drops the partial message and resets seq to 1.
						tmp_message = new DataArray();
						seq = 0;

						seq++;
					}
				}
			
			}
			else if (one_msg_array.length() > 4)
			{
				// it may be end 3 byte: seq num + 70 for 243/0x0D
				if (tmp_message.length() > 0)
				{
					outMsg.add(tmp_message);
					tmp_message = new DataArray();
				}

				// process single message
				// calculate address and cmd
				int k;
				// Arrays of 5 to 10 bytes become one message each, without the first 3 or 4 bytes
				// and the last byte; a 7-byte array with distinct first bytes yields bytes 3 to 5.
				// Arrays of 4 bytes or fewer are ignored.
				for (k = (one_msg_array.length() >= 2 && one_msg_array.get(0) == one_msg_array.get(1)) ? 4 : 3; k < one_msg_array.length() - 1; k++)
				{
					tmp_message.add(one_msg_array.get(k));
				}

				outMsg.add(tmp_message);
				tmp_message = new DataArray();
			}

		}

		if (tmp_message.length() > 0)
		{
			outMsg.add(tmp_message);
		}

		// The caller's Frame is emptied and refilled, so results come back through the argument.
		inMsg.clear();
		
		
		for (i = 0; i < outMsg.count(); i++)
		{
			DataArray msg =outMsg.get(i);
			
			Log.d("xtool", "in msg: " + msg.toString());
			inMsg.add(msg);
		}

	}
	
	/**
	 * 设置并初始化VPW协议实例对象的包头/目标地址/源地址信息
	 * @param head_byte - 包头数据
	 * @param target_byte - 目标地址数据
	 * @param source_byte - 源地址数据
	 */
	public void initWithPacketHead(short head_byte, short target_byte, short source_byte)
	{
        this.headByte = head_byte;
        this.targetByte = target_byte;
        this.sourceByte = source_byte;
	}
	
	/**
	 * 设置并初始化VPW协议的数据帧属性信息
	 * @param head_byte - 包头数据
	 * @param target_byte - 目标地址数据
	 * @param source_byte - 源地址数据
	 */
	public void protocolWithPacketHead(short head_byte, short target_byte, short source_byte) 
	{
		initWithPacketHead(head_byte, target_byte, source_byte);
    }
	
	/**
	 * 设置VPW协议数据帧属性信息 
	 * @param head_byte - 包头数据
	 * @param target_byte - 目标地址数据
	 * @param source_byte - 源地址数据
	 */
	public void setPacketHead(short head_byte, short target_byte, short source_byte)
	{
        this.headByte = head_byte;
        this.targetByte = target_byte;
        this.sourceByte = source_byte;
	}
	
	//设置协议参数
	public void setParameter(int parameter)
	{
		this.parameter = parameter;
	}
	
	//获取协议参数
	public int getParameter()
	{
		return parameter;
	}
	
	//设置包头
	public void headByte(short head_byte)
	{
		this.headByte = head_byte;
	}
	
	//获取包头
	public short getHeadByte()
	{
		return headByte;
	}

	//设置目标地址
	public void targetByte(short target_byte)
	{
		this.targetByte = target_byte;
	}
	
	//获取目标地址
	public short getTargetByte()
	{
		return targetByte;
	}
	
	//设置源地址
	public void sourceByte(short source_byte)
	{
		this.sourceByte = source_byte;
	}
	
	//获取源地址
	public short getSourceByte()
	{
		return sourceByte;
	}

	@Override
	public Frame enterSystem() throws InterruptedException
	{
		protocolWithPacketHead((short)0x68, (short)0x6A, (short)0xF1);	//设置包头

		/* disable filter and enable all header byte to collectors */
		if (! Commbox.setProtocol((short)3, true))
		{
			// A failed setup step returns null, unlike the empty Frame returned when nothing
			// answers.
			return null;
		}

		if (! Commbox.setKeywordFilter((short)0, "0x48,0x6B"))
		{
			/* if disable filter failed return error */
			return null;
		}
		
		if (! Commbox.setCommTime(0, 0x37, 3000, 200))
		{
			return null;
		}

		Commbox.setTimeout(5);

		// wait 300ms
		Thread.sleep(300);


		// send ECU ID
		Frame ecuIDs = new Frame();
		
		// At most two attempts; only echoes longer than 3 bytes with 0x41 at index 3 are kept, and
		// the loop stops once one is found.
		for (int times = 0; times < 2; times++)
		{
			Frame echos = new Frame();
			Commbox.sendReceive(0x8FF, new DataArray("0x01,0x00"), echos);

			// process echo
			for (int i = 0; i < echos.count(); i++)
			{
				DataArray echo = echos.get(i);

				if (echo.length() > 3 && echo.get(3) == 0x41)
				{
					ecuIDs.add(echo);
				}
			}

			if (ecuIDs.count() > 0)
			{
				break;
			}
		}

		// Enables pack and unpack even when no ID was received.
		setParameter(0x1DFF);

		return ecuIDs;
	}

	@Override
	public void quitSystem()
	{
		
	}

	@Override
	public boolean setDiagFilter(Short filter) throws InterruptedException
	{
		String str = new String();
		
		// For example, a filter of 0x10 gives "0x48,0x6B,0x10".
		str = String.format("0x48,0x6B,0x%X", filter);
		
		return Commbox.setKeywordFilter((short)0, str);
	}

	@Override
	public boolean unSetDiagFilter() throws InterruptedException
	{
		// Restores the list that enterSystem sets.
		return Commbox.setKeywordFilter((short)0, "0x48,0x6B");
	}

	public short getCRC(short new_byte, short crc)
	{
		short i = 8;

		while (i-- != 0)
		{
			// (crc ^ 0x0E) << 1 | 0x01 equals (crc << 1) ^ 0x1D, so each step shifts and XORs 0x1D
			// when bit 7 of byte and crc differ; higher bits never reach bit 7.
			crc = (short) (((new_byte ^ crc) & 0x80) != 0 ? (short)((crc ^ 0x0E) << 1) | 0x01 : (short)(crc << 1));
			new_byte <<= 1;
		}

		return crc;
	}

	@Override
	public short getProtocolType()
	{
		return 243;
	}
}
