/*
 * Packs and unpacks frames for a protocol variant that uses three header bytes and a CRC-8
 * trailer, and opens the link through static Commbox calls. pack places headByte, targetByte and
 * sourceByte before the payload and appends the complement of the CRC that getCRC builds over
 * them. unpack joins segmented 11-element records and strips a fixed three-element header,
 * refilling the caller's Frame in place. enterSystem sets the header to 0x61, 0x6a, 0xf1, installs
 * a keyword filter and sends 0x01,0x00 up to twice until a reply with 0x41 in fourth position
 * arrives. It then sets parameter to 0x1dff, which turns on both pack (bit 0x800) and unpack (bit
 * 0x1000).
 */
package com.ralmezo.protocol;

import android.util.Log;

import com.ralmezo.comm.Commbox;
import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Frame;

public class PWM implements Protocol
{

    private short headByte = 0;
    private short targetByte = 0;
    private short sourceByte = 0;

    /**
     * Bit 0x800 turns on pack and bit 0x1000 turns on unpack; any other bits are ignored by this
     * class.
     */
    private int parameter = 0;

    public PWM()
    {
    }

    public void initWithPacketHead(int byte1, int byte2, int byte3, int byte4)
    {
        headByte = (short) byte1;
        targetByte = (short) byte2;
        sourceByte = (short) byte3;
    }

    public void setPacketHead(short byte1, short byte2, short byte3)
    {
        headByte = byte1;
        targetByte = byte2;
        sourceByte = byte3;
    }

    public void setParameter(int param)
    {
        parameter = param;
    }

    public int getParameter()
    {
        return parameter;
    }

    public void headByte(short headByte)
    {
        this.headByte = headByte;
    }

    public short getHeadByte()
    {
        return headByte;
    }

    public void targetByte(short targetByte)
    {
        this.targetByte = targetByte;
    }

    public short getTargetByte()
    {
        return targetByte;
    }

    public void sourceByte(short sourceByte)
    {
        this.sourceByte = sourceByte;
    }

    public short getSourceByte()
    {
        return sourceByte;
    }

    public Frame pack(DataArray buffer)
    {
        short[] buf = new short[20000];
        // Starts at 1 because buf[0] is written directly with headByte.
        short buflen = 1;
        short i = 0;

        Frame fr = new Frame(8);
        if (((parameter & 0x800)) != 0)
        {
            buf[0] = headByte;
            buf[buflen++] = targetByte;
            buf[buflen++] = sourceByte;
            for (i = 0; i < buffer.length(); i++)
            {
                buf[buflen + i] = buffer.get(i);
            }
            // The CRC is seeded with 0xff and runs over every header and payload element in order.
            short sum = (short) 0xff;
            buflen += buffer.length();
            for (i = 0; i < buflen; i++)
            {
                sum = getCRC(buf[i], sum);
            }
            // The low byte is complemented. Because ~ works on an int, the result is negative, and
            // adding 256 brings it back to 0..255. For example, a low byte of 0x3c gives -61, then
            // 195 (0xc3).
            int sum1 = (short) ~(sum & 0xff);

            if (sum1 < 0)
            {
                sum1 += 256;
                sum = (short) sum1;
            }
            else
            {
                sum = (short) sum1;
            }
            buf[buflen++] = sum;

            DataArray buff = new DataArray(buf, buflen);
            fr.add(buff);

        }

        return fr;
    }

    /**
     * Each round tests bit 0x80 of the data xor the running sum, reading the byte's bits from the
     * top down. When the bit is set, poly is xored in before the shift and bit 0 is set
     * afterwards. Bits shifted above bit 7 build up in the short but never reach the low eight
     * bits that pack keeps.
     */
    public short getCRC(short bt, short sum)
    {
        // CRC-8 step over the eight bits of one byte, polynomial CRC8TABLE[0]
        final short CRC8TABLE[] =
        {
                0xe, 0x8a
        };
        short tmpdata = bt;
        int len = 8;
        short poly = CRC8TABLE[0];

        while (len-- != 0)
        {
            if (((tmpdata ^ sum) & 0x80) != 0)
            {
                sum = (short) (sum ^ poly);
                sum = (short) (sum << 1 | 1);
            }
            else
            {
                sum = (short) (sum << 1);
            }
            tmpdata = (short) (tmpdata << 1);
        }
        return sum;
    }

    public void unpack(Frame in)
    {
        int i, j, k;

        short step = 1;
        if ((parameter & 0x1000)!=0)
        {
            Frame all = new Frame();
            DataArray buff = new DataArray();

            for (i = 0; i < in.count(); i++)
            {
                DataArray da = null;
                da = in.get(i);
                Log.d("xtool", "in data: " + da.toString());
                if(da.length()>=11)
                {
                    // The segment layout is the same as KWP's, except that the header is always
                    // three elements.
                    for (j = ((da.get(0) == da.get(1)) ? 1 : 0); j < da.length(); j += 11)
                    {
                        short t = da.get(j + 5);
                        if (t == 1)
                        {
                            if (buff.length() > 0)
                            {
                                all.add(buff);
                                buff = new DataArray();
                            }
                            int len = 0;
                            // With the fixed three-element header, len+2 is the sequence element
                            // at j+5, which the copy below skips.
                            len = 3 + j;
                            for (k = len; k < len + 2; k++)
                            {
                                buff.add(da.get(k));
                            }
                            for (k = len + 2 + 1; k < j + 10; k++)
                            {
                                buff.add(da.get(k));
                            }
                            step = 2;
                        }
                        else if (t == step)
                        {
                            int len = 0;
                            len = 3 + j;
                            for (k = len + 2 + 1; k < j + 10; k++)
                            {
                                buff.add(da.get(k));
                            }
                            step++;
                        }
                        else
                        {
                            // An out-of-order segment discards the partial message and sets step
                            // back to 1.
                            buff = new DataArray();
                            step = 0;
                            step++;
                        }
                    }
                }
                else if(da.length()>4)
                {
                    if (buff.length() > 0)
                    {
                        all.add(buff);
                        buff = new DataArray();
                    }

                    int k_Step = 0;
                    if (da.length() >= 2 && da.get(0) == da.get(1))
                    {
                        k_Step = 1;
                    }
                    else
                    {
                        k_Step = 0;
                    }

                    // Skips the three-element header. The loop then stops before the last element,
                    // dropping the CRC.
                    k_Step=k_Step + 3;
                    for (k = k_Step; k < da.length() - 1; k++)
                    {
                        buff.add(da.get(k));
                    }

                    all.add(buff);
                    buff = new DataArray();
                }
            }
            if (buff.length() > 0)
            {
                all.add(buff);
            }

            // The caller's Frame is emptied and refilled with the joined messages.
            in.clear();
            for (i = 0; i < all.count(); i++)
            {
                DataArray da = null;
                da = all.get(i);
                Log.d("xtool", "in msg: " + da.toString());
                in.add(da);
            }
        }

    }

    public Frame enterSystem() throws InterruptedException
    {
        initWithPacketHead(0x61, 0x6a, 0xf1, 4);
        if (!Commbox.setProtocol((short) 4, true))
        {
            return null;
        }

        // setDiagFilter extends this channel-0 list with an ECU address, and unSetDiagFilter
        // restores it.
        if (!Commbox.setKeywordFilter((short) 0, "0x41,0x6B"))
        {
            return null;
        }

        if (!Commbox.setCommTime((short) 5, (short) 0x37, 3000, 200))
        {
            return null;
        }
        Commbox.setTimeout((short) 4);

        Thread.sleep(300);

        Frame tmp = new Frame();

        // Success is judged only by whether a reply with 0x41 in fourth position came back. The
        // loop stops after the first attempt that yields one.
        for (int i = 0; i < 2; i++)
        {
            Frame fr = new Frame();
            Commbox.sendReceive(2303, new DataArray("0x01,0x00"), fr);
            for (int j = 0; j < fr.count(); j++)
            {
                DataArray da = fr.get(j);
                if (da.length() > 3 && da.get(3) == 0x41)
                {
                    tmp.add(da);
                }
            }

            if (tmp.count() > 0)
            {
                break;
            }
        }

        // Set even when tmp is empty, so once configuration succeeds an empty Frame is returned
        // rather than null.
        setParameter(0x1dff);

        return tmp;
    }

    @Override
    public boolean setDiagFilter(Short ecuAddress) throws InterruptedException
    {
        String KWPString = new String();
        // For example, ecuAddress 0x10 gives "0x41,0x6B,0x10".
        KWPString="0x41,0x6B,0x"+String.format("%X", ecuAddress);
        return Commbox.setKeywordFilter((short) 0,KWPString);
    }

    @Override
    public boolean unSetDiagFilter() throws InterruptedException
    {
        return Commbox.setKeywordFilter((short) 0,"0x41,0x6B");
    }

    @Override
    public void quitSystem()
    {

    }

    @Override
    public short getProtocolType()
    {
        return (short)244;
    }
}
