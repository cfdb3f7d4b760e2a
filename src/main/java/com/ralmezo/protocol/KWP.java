/*
 * Builds outgoing frames and splits incoming ones for one protocol variant, and runs its link
 * setup through static Commbox calls. The constructor's type value decides both the code
 * getProtocolType reports and which entry sequence enterSystem runs. pack puts a header made from
 * sourceAddr and targetAddr before the payload and appends a one-byte checksum, with the header
 * form picked by bits of parameter. unpack strips headers and checksums from received records,
 * joins segmented records into whole messages, and writes them back into the same Frame. pack only
 * builds a frame once bit 0x800 of parameter is set, and unpack only changes the Frame once bit
 * 0x1000 is set, so enterSystem (which sets 0x1dff) or setParameter must run first.
 */
package com.ralmezo.protocol;

import android.util.Log;

import com.ralmezo.comm.Commbox;
import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Frame;

public class KWP implements Protocol
{

    /**
     * Always packed as the second element of a frame; enterSystem sets it to 0x33.
     */
    private short sourceAddr = 0;
    /**
     * Always packed as the third element of a frame, right after sourceAddr; enterSystem sets it
     * to 0xf1.
     */
    private short targetAddr = 0;
    String name = null;
    /**
     * Bit flags: 0x800 turns on pack, 0x1000 turns on unpack, and 0x200, 0x500 and 0x400 choose
     * the header form in pack.
     */
    int parameter = 0;

    /**
     * Only 1536 and 1792 are recognised; any other value makes getProtocolType return 0 and
     * enterSystem return null.
     */
    private int KWP_TYPE = 0;

    public KWP()
    {

    }

    public KWP(int KWP_TYPE)
    {
        this.KWP_TYPE = KWP_TYPE;
    }

    /**
     * Same effect as initWithPacketHead and setPacketHead; both entry sequences call it with 0x33
     * and 0xf1 before configuring the box.
     */
    public void protocolWithPacketHead(short sourceAddr, short targetAddr)
    {

        initWithPacketHead(sourceAddr, targetAddr);
    }

    public void initWithPacketHead(short sourceAddr, short targetAddr)
    {

        this.sourceAddr = sourceAddr;
        this.targetAddr = targetAddr;
    }

    public void setPacketHead(short sourceAddr, short targetAddr)
    {

        this.sourceAddr = sourceAddr;
        this.targetAddr = targetAddr;
    }

    @Override
    public short getProtocolType()
    {
        // Maps the constructor's type value to the code reported to callers: 1536 gives 246 and
        // 1792 gives 247.
        if (KWP_TYPE == 1536)
        {
            return (short) 246;
        }
        if (KWP_TYPE == 1792)
        {
            return (short) 247;
        }

        return 0;
    }

    @Override
    public void setParameter(int param)
    {
        parameter = param;
    }

    @Override
    public int getParameter()
    {
        return parameter;
    }

    public void sourceAddr(short sourceAddr)
    {
        this.sourceAddr = sourceAddr;
    }

    public short getSourceAddr()
    {
        return sourceAddr;
    }

    public void targetAddr(short targetAddr)
    {
        this.targetAddr = targetAddr;
    }

    public short getTargetAddr()
    {
        return targetAddr;
    }

    @Override
    public Frame pack(DataArray da)
    {
        short i = 0;

        // The header and checksum take at most five elements, so the payload must stay within
        // 19995 elements of this fixed buffer.
        short[] buf = new short[20000];

        short bufLen = 0;

        Frame fr = new Frame();

        // When bit 0x800 is clear, the Frame is returned empty.
        if ((parameter & 0x800) != 0)
        {
            if ((parameter & 0x200) == 0x200)
            {
                // Used when bit 0x200 is set: a fixed 0x80 format element, the two addresses, then
                // a separate length element.
                buf[bufLen++] = (short) 0x80;
                buf[bufLen++] = sourceAddr;
                buf[bufLen++] = targetAddr;
                buf[bufLen++] = (short) da.length();

                // The payload is copied after the header without moving bufLen, which is advanced
                // past it just before the checksum loop.
                for (i = 0; i < da.length(); i++)
                {
                    buf[bufLen + i] = da.get(i);
                }

                short sum = 0;
                bufLen += da.length();
                // The checksum covers every header and payload element. The short sum may wrap,
                // but the wrap does not change its low 8 bits, which are all that is kept.
                for (i = 0; i < bufLen; i++)
                {
                    sum += buf[i];
                }

                buf[bufLen++] = (short) (sum & 0xff);
            }

            else if ((parameter & 0x500) == 0x500)
            {
                // Used when both 0x400 and 0x100 are set, as with 0x1dff. The length is folded
                // into the first element and there is no length element. For example, payload 01
                // 00 with addresses 0x33 and 0xf1 gives header c2 33 f1. The sum
                // 0xc2+0x33+0xf1+0x01+0x00 is 487 (0x1e7), so the frame is c2 33 f1 01 00 e7.
                buf[bufLen++] = (short) ((da.length() + 0xc0) & 0xff);
                buf[bufLen++] = sourceAddr;
                buf[bufLen++] = targetAddr;
                for (i = 0; i < da.length(); i++)
                {
                    buf[bufLen + i] = da.get(i);
                }

                short sum = 0;
                bufLen += da.length();
                for (i = 0; i < bufLen; i++)
                {
                    sum += buf[i];
                }
                buf[bufLen++] = (short) (sum & 0xff);
            }
            else if ((parameter & 0x400) == 0x400)
            {
                // Used when 0x400 is set without 0x100: a zero format element plus a separate
                // length element.
                buf[bufLen++] = (short) 0;
                buf[bufLen++] = sourceAddr;
                buf[bufLen++] = targetAddr;
                buf[bufLen++] = (short) da.length();

                for (i = 0; i < da.length(); i++)
                {
                    buf[bufLen + i] = da.get(i);
                }

                short sum = 0;
                bufLen += da.length();
                for (i = 0; i < bufLen; i++)
                {
                    sum += buf[i];
                }
                // This form's checksum is the remainder modulo 255, not the low byte. A sum of 487
                // gives 232 here, where the other forms would give 231.
                buf[bufLen++] = (short) (sum % 255);
            }
            else
            {
                // Used when none of the three patterns match: 0x80 plus the length in the first
                // element, masked to 8 bits.
                buf[bufLen++] = (short) ((da.length() + 0x80) & 0xff);
                buf[bufLen++] = sourceAddr;
                buf[bufLen++] = targetAddr;
                for (i = 0; i < da.length(); i++)
                {
                    buf[bufLen + i] = da.get(i);
                }

                short sum = 0;
                bufLen += da.length();
                for (i = 0; i < bufLen; i++)
                {
                    sum += buf[i];
                }
                buf[bufLen++] = (short) (sum & 0xff);
            }
            DataArray buff = new DataArray(buf, bufLen);
            fr.add(buff);

        }

        return fr;
    }

    @Override
    public void unpack(Frame fr)
    {
        int i, j, k;

        // The sequence number expected in the next continuation segment.
        short step = 1;

        // When bit 0x1000 is clear, the incoming Frame is left as received.
        if ((parameter & 0x1000) != 0)
        {
            // buff gathers the message currently being joined across records, and all collects
            // finished messages.
            DataArray da, buff = new DataArray();
            Frame all = new Frame();

            for (i = 0; i < fr.count(); i++)
            {
                da = null;
                da = fr.get(i);
                Log.d("xtool", "in data: " + da.toString());
                // Records of 11 or more elements are read as a run of 11-element segments, each
                // holding a sequence number at offset 5.
                if (da.length() >= 11)
                {
                    // If the first two elements are equal, reading starts at offset 1. A segment
                    // is only read while j+10 is still inside the record.
                    for (j = ((da.get(0) == da.get(1)) ? 1 : 0); j + 10 <= da.length(); j += 11)
                    {
                        short t = da.get(j + 5);
                        // Sequence number 1 starts a new message, so any message still being
                        // joined is flushed first.
                        if (t == 1)
                        {
                            if (buff.length() > 0)
                            {
                                all.add(buff);
                                buff = new DataArray();
                            }
                            int len = 0;

                            // The condition comes down to this: the first element of the record is
                            // neither 0 nor 0x80. In that case the header is 3 elements; for 0 or
                            // 0x80, the two forms that carry a separate length element, it is 4.
                            if (da.get(0) != (short) 0x80 && (da.get(0) > (short) 0x80 && da.get(0) < (short) 0xc0 || da.get(0) != (short) 0))
                            {
                                len = 3;
                            }
                            else
                            {
                                len = 4;
                            }

                            len += j;

                            // The first segment keeps two elements, skips the one at len+2, then
                            // copies up to j+9. Element j+10 is never copied. With a 3-element
                            // header the skipped element is the sequence number at j+5.
                            for (k = len; k < len + 2; k++)
                            {
                                buff.add(da.get(k));
                            }
                            for (k = len + 3; k < j + 10; k++)
                            {
                                buff.add(da.get(k));
                            }

                            step = 2;
                        }
                        else if (t == step)
                        {
                            // A continuation whose number equals step adds only the elements from
                            // len+3 to j+9, then step moves on by one.
                            int len = 0;

                            if (da.get(0) != (short) 0x80 && (da.get(0) > (short) 0x80 && da.get(0) < (short) 0xc0 || da.get(0) != (short) 0))
                            {
                                len = 3;
                            }
                            else
                            {
                                len = 4;
                            }

                            len += j;

                            for (k = len + 3; k < j + 10; k++)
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
                else if (da.length() > 4)
                {
                    // A record of 5 to 10 elements is a whole message on its own: the pending
                    // message is flushed, and this record's header and last element are stripped.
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

                    // Same header-length rule as for segments. For example, c2 33 f1 01 00 e7
                    // starts with 0xc2, so k_Step becomes 3 and the loop below keeps 01 00.
                    if (da.get(0) != (short) 0x80 && (da.get(0) > (short) 0x80 && da.get(0) < (short) 0xc0 || da.get(0) != (short) 0))
                    {
                        k_Step = k_Step + 3;
                    }
                    else
                    {
                        k_Step = k_Step + 4;
                    }

                    // Stopping one element short drops the trailing checksum. Records of 4 or
                    // fewer elements match neither branch and are dropped.
                    for (k = k_Step; k < da.length() - 1; k++)
                    {
                        buff.add(da.get(k));
                    }

                    all.add(buff);
                    buff = new DataArray();
                }
            }
            // Flushes a segmented message that was still open when the records ran out.
            if (buff.length() > 0)
            {
                all.add(buff);
            }

            // The caller's Frame is emptied and refilled with the joined messages, so the result
            // is returned in place.
            fr.clear();

            for (i = 0; i < all.count(); i++)
            {
                da = null;
                da = all.get(i);
                Log.d("xtool", "in msg: " + da.toString());
                fr.add(da);
            }
        }
    }

    @Override
    public Frame enterSystem() throws InterruptedException
    {
        if (KWP_TYPE == 1536)
        {
            return enterSystemKWP_ADDR();
        }
        if (KWP_TYPE == 1792)
        {
            return enterSystemKWP_PULSE();
        }
        return null;
    }

    private Frame enterSystemKWP_ADDR() throws InterruptedException
    {
        protocolWithPacketHead((short) 0x33, (short) 0xf1);
        // Each configuration step must succeed. Any one that returns false aborts the entry with
        // null.
        if (!Commbox.setProtocol((short) 1, true))
        {
            return null;
        }

        if (!Commbox.setCommPort(9, 2, 0xc509))
        {
            return null;
        }

        if (!Commbox.setTimeoutFilter())
        {
            return null;
        }

        if (!Commbox.setCommTime((short) 5, (short) 0x37, 1000, 80))
        {
            return null;
        }
        try
        {
            // A five-second pause before address-code entry. An interrupt is passed on to the
            // caller.
            Thread.sleep(5000);
        }
        catch (InterruptedException e)
        {
            throw e;
        }

        Frame fr = new Frame();
        Frame frm = new Frame();

        DataArray buf = new DataArray("0x01,0x00");

        // A result of -1 fails with null. A result of 1 goes on to the first request. Any other
        // result skips the request and returns an empty frm after setting parameter.
        int ret = Commbox.addressCodeEnter(0x33, 0x19, 0x60010202, 5, fr);
        if (ret == -1)
        {
            return null;
        }
        else if (ret == 1)
        {
            // Timing is widened to 3000 and 200 before the first request is sent.
            if (!Commbox.setCommTime((short) 5, (short) 0x37, 3000, 200))
            {
                return null;
            }

            Commbox.setTimeout((short) 4);

            ret = Commbox.sendReceive(3583, buf, fr);

            if (ret == -1)
            {
                return null;
            }
            else if (ret == 1)
            {
                for (int j = 0; j < fr.count(); j++)
                {
                    DataArray da = fr.get(j);

                    // Only replies whose fourth element is 0x41 count as a positive answer.
                    if (da.length() > 3 && da.get(3) == 0x41)
                    {
                        frm.add(da);
                    }
                }
                if (frm.count() > 0)
                {
                    // The link-keeping request, using the same 0x01,0x00 payload, is set up only
                    // when at least one positive reply arrived.
                    if (!Commbox.keepCommLink((short) 0xd00, (short) 0x258, buf))
                    {
                        return null;
                    }

                    if (!Commbox.controlCommLink((short) 0xff))
                    {
                        return null;
                    }
                }
            }
        }

        // Set on every path that gets this far, even when frm is empty, so later pack and unpack
        // calls take effect.
        setParameter(0x1dff);

        return frm;
    }

    private Frame enterSystemKWP_PULSE() throws InterruptedException
    {
        protocolWithPacketHead((short) 0x33, (short) 0xf1);
        if (!Commbox.setProtocol((short) 1, true))
        {
            return null;
        }

        if (!Commbox.setCommPort(9, 2, 0xc509))
        {
            return null;
        }

        // Unlike the address-code entry, this sequence sets the baud rate explicitly to 10400.
        if (!Commbox.setBaudRate(10400, (short) 0, (short) 0x08))
        {
            return null;
        }
        if (!Commbox.setTimeoutFilter())
        {
            return null;
        }
        if (!Commbox.setCommTime((short) 5, (short) 0x00, 3000, 200))
        {
            return null;
        }
        Commbox.setTimeout((short) 4);

        Thread.sleep(300);

        // Inside the batch the line is driven low for 25 and high for 25 before 0x81 is sent.
        // endBatch fills fr, and its return value replaces the send's result as the success test.
        Commbox.beginBatch();
        if (!Commbox.setCommLevel((short) 0))
        {
            return null;
        }
        if (!Commbox.setCommDelay((short) 25))
        {
            return null;
        }
        if (!Commbox.setCommLevel((short) 0xff))
        {
            return null;
        }
        if (!Commbox.setCommDelay((short) 25))
        {
            return null;
        }

        Frame fr = new Frame();
        Frame frm = new Frame();

        int ret = Commbox.sendReceive(3583, new DataArray("0x81"), fr);
        ret = Commbox.endBatch(fr);

        if (ret == -1)
        {
            return null;
        }
        else if (ret == 1)
        {
            Commbox.setTimeout((short) 4);
            if (!Commbox.setCommTime((short) 5, (short) 0x37, 3000, 200))
            {
                return null;
            }

            // After the pulse, the same 0x01,0x00 request and 0x41 reply test are used as in the
            // address-code entry.
            ret = Commbox.sendReceive(3583, new DataArray("0x01,0x00"), fr);

            if (ret == -1)
            {
                return null;
            }
            else if (ret == 1)
            {
                for (int j = 0; j < fr.count(); j++)
                {
                    DataArray da = fr.get(j);
                    if (da.length() > 3 && da.get(3) == 0x41)
                    {
                        frm.add(da);
                    }
                }
                if (frm.count() > 0)
                {
                    if (!Commbox.keepCommLink((short) 0xd00, (short) 0x258, new DataArray("0x01,0x00")))
                    {
                        return null;
                    }

                    if (!Commbox.controlCommLink((short) 0xff))
                    {
                        return null;
                    }
                }
            }
        }

        // Set even when no positive reply was found, as in the address-code entry.
        setParameter(0x1dff);

        return frm;
    }

    @Override
    public void quitSystem()
    {

    }

    @Override
    public boolean setDiagFilter(Short ecuAddress) throws InterruptedException
    {
        String KWPString = new String();
        // The ECU address is added in uppercase hex after 0xF1. For example, 0x10 gives
        // "0xF1,0x10".
        KWPString = "0xF1,0x" + String.format("%X", ecuAddress);
        return Commbox.setKeywordFilter((short) 1, KWPString);
    }

    @Override
    public boolean unSetDiagFilter() throws InterruptedException
    {
        // Puts the filter on channel 1 back to 0xF1 alone.
        return Commbox.setKeywordFilter((short) 1, "0xF1");
    }

}
