/*
 * Builds and reads a message held in one byte array. The array holds a fixed 56-byte header (magic
 * text, total length, timestamp, sequence number, fragment, type, reserved bytes and three
 * lengths), followed by a source name, a destination name and a data payload packed back to back.
 * Instance methods delegate to static methods that take the array directly, so one set of layout
 * code serves both. Setters that change a variable-length part may return a new, larger array; the
 * instance adopts it and records the swap in a flag read through isReallocatedBuffer. Multi-byte
 * fields are little-endian.
 */
package com.av.comm.types;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Each setter that changes a name or the data ends by rewriting the total length field, so after
 * it returns that field equals header size plus the three lengths. The TYPE_ constants are only
 * stored and returned here and are never branched on.
 */
public class MappedData2 extends MappedData {
    public static final String MAGIC = "AVMD0100";

    public static final int TYPE_BINARY = 0x0001;
    public static final int TYPE_STRING = 0x0002;
    public static final int TYPE_FILE = 0x0003;
    public static final int TYPE_PING = 0x0004;
    public static final int TYPE_ACK = 0x0005;
    public static final int TYPE_NACK = 0x0006;

    /**
     * Shared by every instance and every static caller; each setSeqNo call takes the current value
     * and advances it, so the first message gets 0.
     */
    private static long seqNoCounter = 0L;
    
    /**
     * Names, string data and the magic are encoded and decoded with the platform default charset,
     * and the name lengths count encoded bytes, not characters.
     */
    private static Charset charset = Charset.defaultCharset();
    
    private static final int magicSize = MAGIC.length();
    /**
     * Each offset adds the width of the field before it: length at 8, timestamp at 12, seqNo at
     * 20, fragment at 28, type at 32, reserved at 36, the three lengths at 44, 48 and 52.
     */
    private static final int lengthOffset = magicSize + 0;          // int (4)
    private static final int timestampOffset = lengthOffset + 4;    // long (8)
    private static final int seqNoOffset = timestampOffset + 8;     // long (8)
    private static final int fragmentOffset = seqNoOffset +8;       // int (4)
    private static final int typeOffset = fragmentOffset + 4;       // int (4)
    private static final int reservedOffset = typeOffset + 4;       // reserved (8)
    private static final int srcNameLengthOffset = reservedOffset + 8; // int (4)
    private static final int dstNameLengthOffset = srcNameLengthOffset + 4; // int (4)
    private static final int dataLengthOffset = dstNameLengthOffset + 4;    // int (4)
    private static final int headerSize = dataLengthOffset + 4;     // header size = 56

    public MappedData2() {
        // The array is exactly header-sized, so the first non-empty name or data forces a
        // reallocation.
        setBuffer(createLeastBuffer(), true);
    }

    public MappedData2(int size) {
        // The size bytes beyond the header are spare room that names and data can fill without
        // reallocating.
        setBuffer(createBuffer(size), true);
    }

    public MappedData2(MappedData2 data) {
        // Only the recorded length is copied, so spare room past it is dropped. Passing false
        // keeps the copied header, including its sequence number and timestamp, and validates it
        // instead of re-initializing.
        byte[] otherBuf = new byte[data.getLength()];
        System.arraycopy(data.getBuffer(), 0, otherBuf,0, otherBuf.length);
        setBuffer(otherBuf, false);
    }

    /**
     * Uses the given buffer if it can hold at least the header and, unless it is to be initialized,
     * the names and data its header declares; init() is called when initialize is true.
     */
    @Override
    public final boolean setBuffer(byte[] mDataBuffer, boolean initialize) {
        boolean status = false;

        // The layout check is skipped when initializing, because init zeroes the lengths the check
        // would read.
        if(mDataBuffer != null && mDataBuffer.length >= getLeastBufferSize()
                && (initialize || hasValidLayout(mDataBuffer))) {
            this.mDataBuffer = mDataBuffer;

            if(initialize)
                init();

            // Adopting a buffer starts a fresh reallocation record.
            mReallocatedBuffer = false;
            status = true;
        }

        return status;
    }

    /**
     * Rejects negative lengths and a recorded total longer than the array, then checks that the
     * header plus the three declared parts fit in the array.
     */
    private static boolean hasValidLayout(byte[] buffer) {
        int srcLen = MappedData2.getSrcNameLength(buffer);
        int dstLen = MappedData2.getDstNameLength(buffer);
        int dataLen = MappedData2.getDataLength(buffer);
        int length = MappedData2.getLength(buffer);

        if (srcLen < 0 || dstLen < 0 || dataLen < 0 || length < 0 || length > buffer.length)
            return false;

        // The sum is taken in long so that large lengths cannot wrap; three lengths of about 800
        // million each would overflow an int to a negative total and pass.
        return (long) headerSize + srcLen + dstLen + dataLen <= buffer.length;
    }

    @Override
    public byte[] getBuffer() {
        return mDataBuffer;
    }

    @Override
    public int getSize() {
        // Derived from the three lengths, unlike getLength, which reads the stored length field.
        return MappedData2.getSize(mDataBuffer);
    }

    @Override
    public void init() {
        // The name and data lengths are zeroed first, so the setters below move no stale bytes.
        Arrays.fill(mDataBuffer, srcNameLengthOffset, headerSize, (byte) 0x00);
        MappedData2.setMagic(mDataBuffer);
        MappedData2.setSeqNo(mDataBuffer);
        MappedData2.setTimestamp(mDataBuffer);
        // Defaults are fragment -1 and binary type; the empty names and zero data length that
        // follow leave a size of 56.
        setFragment(-1);
        setType(TYPE_BINARY);
        setSrcName("");
        setDstName("");
        setDataLength(0);
        // Runs last so the length field records the final size after the parts are emptied.
        MappedData2.setLength(mDataBuffer);
    }

    @Override
    public int getLength() {
        return MappedData2.getLength(mDataBuffer);
    }

    @Override
    public long getTimestamp() {
        return MappedData2.getTimestamp(mDataBuffer);
    }

    @Override
    public long getSeqNo() {
        return MappedData2.getSeqNo(mDataBuffer);
    }

    @Override
    public int getFragment() {
        return MappedData2.getFragment(mDataBuffer);
    }

    @Override
    public void setFragment(int fragment) {
        MappedData2.setFragment(mDataBuffer, fragment);
    }

    @Override
    public int getType() {
        return MappedData2.getType(mDataBuffer);
    }

    @Override
    public void setType(int type) {
        MappedData2.setType(mDataBuffer, type);
    }

    @Override
    public String getSrcName() {
        // The source name always starts right after the header.
        return new String(mDataBuffer, headerSize, MappedData2.getSrcNameLength(mDataBuffer), charset);
    }

    @Override
    public byte[] setSrcName(String name) {
        byte[] newBuf = MappedData2.setSrcName(mDataBuffer, name);
        // The flag is sticky: once set it stays set until isReallocatedBuffer(true) clears it.
        // While it is set, reassigning the same array is harmless.
        mReallocatedBuffer |= newBuf != mDataBuffer;

        if (mReallocatedBuffer)
            mDataBuffer = newBuf;

        return newBuf;
    }

    @Override
    public String getDstName() {
        return new String(mDataBuffer, getDstNameOffset(), MappedData2.getDstNameLength(mDataBuffer), charset);
    }

    @Override
    public byte[] setDstName(String name) {
        byte[] newBuf = MappedData2.setDstName(mDataBuffer, name);
        mReallocatedBuffer |= newBuf != mDataBuffer;

        if (mReallocatedBuffer)
            mDataBuffer = newBuf;

        return newBuf;
    }

    @Override
    public int getDataLength() {
        return MappedData2.getDataLength(mDataBuffer);
    }

    @Override
    public String getDataAsString() {
        return new String(mDataBuffer, getDataOffset(), getDataLength(), charset);
    }

    @Override
    public int getData(byte[] data, int offset, int length) {
        return MappedData2.getData(mDataBuffer, data, offset, length);
    }

    @Override
    public byte[] setData(byte[] data, int offset, int length) {
        byte[] newBuf = MappedData2.setData(mDataBuffer, data, offset, length);
        // With null data the static setter returns the same array, so the flag is unchanged.
        mReallocatedBuffer |= newBuf != null && newBuf != mDataBuffer;

        if (mReallocatedBuffer)
            mDataBuffer = newBuf;

        return newBuf;
    }

    @Override
    public byte[] setDataLength(int length) {
        byte[] newBuf = MappedData2.setDataLength(mDataBuffer, length);
        mReallocatedBuffer |= newBuf != mDataBuffer;

        if (mReallocatedBuffer)
            mDataBuffer = newBuf;

        return newBuf;
    }

    private int getDstNameOffset() {
        // For example, a 3-byte source name puts the destination name at 59.
        return headerSize + MappedData2.getSrcNameLength(mDataBuffer);
    }

    public int getDataOffset() {
        return getDstNameOffset() + MappedData2.getDstNameLength(mDataBuffer);
    }

    @Override
    public boolean isReallocatedBuffer(boolean reset) {
        // With reset true, each reallocation is reported once and later calls return false until
        // another setter replaces the array.
        boolean retval = mReallocatedBuffer;

        if (reset)
            mReallocatedBuffer = false;

        return retval;
    }

    //------------------------- Static Functions ------------------------------------------------

    public static int getLeastBufferSize() {
        return headerSize;
    }

    public static byte[] createLeastBuffer() {
        return new byte[getLeastBufferSize()];
    }

    public static byte[] createBuffer(int size) {
        // A negative size is treated as 0, giving a header-only array.
        return new byte[getLeastBufferSize() + (size < 0 ? 0 : size)];
    }

    public static String getMagic() {
        return MAGIC;
    }

    public static boolean setMagic(byte[] buffer) {
        boolean retval = false;

        // Returns false and writes nothing if the array is shorter than the 8-character magic.
        if (buffer.length >= MAGIC.length()) {
            System.arraycopy(MAGIC.getBytes(charset), 0, buffer, 0, MAGIC.length());
            retval = true;
        }

        return retval;
    }

    public static int getSize(byte[] buffer) {
        // For example, names of 1 and 2 bytes and 5 data bytes give 56 + 1 + 2 + 5 = 64.
        return MappedData2.getDataOffset(buffer) + MappedData2.getDataLength(buffer);
    }

    public static int getLength(byte[] buffer) {
        return MappedData2.getInt(buffer, lengthOffset);
    }

    public static void setLength(byte[] buffer) {
        // The value written comes from the current lengths, never from the caller.
        MappedData2.writeInt(MappedData2.getSize(buffer), buffer, lengthOffset);
    }

    public static long getTimestamp(byte[] buffer) {
        return MappedData2.getLong(buffer, timestampOffset);
    }

    public static void setTimestamp(byte[] buffer) {
        MappedData2.writeLong(System.currentTimeMillis(), buffer, timestampOffset);
    }

    public static long getSeqNo(byte[] buffer) {
        return MappedData2.getLong(buffer, seqNoOffset);
    }
    
    public static void setSeqNo(byte[] buffer) {
        MappedData2.writeLong(seqNoCounter++, buffer, seqNoOffset);
    }
    
    public static int getFragment(byte[] buffer) {
        return MappedData2.getInt(buffer, fragmentOffset);
    }

    public static void setFragment(byte[] buffer, int fragment) {
        MappedData2.writeInt(fragment, buffer, fragmentOffset);
    }
    
    public static int getType(byte[] buffer) {
        return MappedData2.getInt(buffer, typeOffset);
    }

    public static void setType(byte[] buffer, int type) {
        MappedData2.writeInt(type, buffer, typeOffset);
    }

    public static String getSrcName(byte[] buffer) {
        return new String(buffer, MappedData2.getSrcNameOffset(buffer), MappedData2.getSrcNameLength(buffer), charset);
    }

    public static byte[] setSrcName(byte[] buffer, String name) {
        byte[] newBuf;

        if (name == null)
            name = "";

        // The source name offset is always the header size, whatever the array holds.
        int srcNameOffset = getSrcNameOffset(buffer);
        byte[] strBytes = name.getBytes(charset);

        // Grows only when the new name plus the existing destination name and data would not fit.
        // With a 70-byte array, a 2-byte destination and 3 data bytes, a 10-byte name needs 66
        // bytes, which is more than 65, so a 71-byte array is made.
        if(srcNameOffset + strBytes.length > buffer.length - getDstNameLength(buffer) - getDataLength(buffer)) {
            newBuf = new byte [srcNameOffset + strBytes.length + getDstNameLength(buffer) +getDataLength(buffer)];
            // Only the header is copied here; the destination name and data are moved by the step
            // below.
            System.arraycopy(buffer, 0, newBuf, 0, getSrcNameOffset(buffer));
        } else {
            newBuf = buffer;
        }

        // The move must come before the new length is written, because the source offset is
        // computed from the old source length in the old array. System.arraycopy copies correctly
        // when source and target overlap in the same array.
        if (getDstNameLength(buffer) + getDataLength(buffer) > 0)
            System.arraycopy(buffer, getDstNameOffset(buffer), newBuf, getSrcNameOffset(buffer) + strBytes.length, getDstNameLength(buffer) + getDataLength(buffer));

        MappedData2.writeInt(strBytes.length, newBuf, srcNameLengthOffset);
        // Shrinking in place leaves old bytes past the new end; the length field, not the array
        // size, marks where the message stops.
        System.arraycopy(strBytes, 0, newBuf, MappedData2.getSrcNameOffset(newBuf), strBytes.length);
        MappedData2.setLength(newBuf);

        return newBuf;
    }

    public static String getDstName(byte[] buffer) {
        return new String(buffer, MappedData2.getDstNameOffset(buffer), MappedData2.getDstNameLength(buffer), charset);
    }

    public static byte[] setDstName(byte[] buffer, String name) {
        byte[] newBuf;

        if (name == null)
            name = "";

        int dstNameOffset = MappedData2.getDstNameOffset(buffer);
        byte[] strBytes = name.getBytes(charset);

        // Grows only when the new destination name plus the existing data would not fit.
        if(dstNameOffset + strBytes.length > buffer.length - MappedData2.getDataLength(buffer)) {
            newBuf = new byte [dstNameOffset + strBytes.length + MappedData2.getDataLength(buffer)];
            // The whole old array fits because a new array is made only when the message grows;
            // the data block is then moved to its new offset.
            System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
        } else {
            newBuf = buffer;
        }

        if (MappedData2.getDataLength(buffer) > 0)
            System.arraycopy(buffer, getDataOffset(buffer), newBuf, getDstNameOffset(buffer) + strBytes.length, getDataLength(buffer));

        MappedData2.writeInt(strBytes.length, newBuf, dstNameLengthOffset);
        System.arraycopy(strBytes, 0, newBuf, MappedData2.getDstNameOffset(newBuf), strBytes.length);
        MappedData2.setLength(newBuf);

        return newBuf;
    }

    public static String getDataAsString(byte[] buffer) {
        return new String(buffer, MappedData2.getDataOffset(buffer), MappedData2.getDataLength(buffer), charset);
    }

    public static int getData(byte[] buffer, byte[] data, int offset, int length) {
        // Clamps to the room left in the target and then to the stored data length. With a 10-byte
        // target, offset 4, length 8 and 3 stored bytes, the length becomes 6 and then 3.
        if(offset + length > data.length)
            length = data.length - offset;

        if(length > MappedData2.getDataLength(buffer))
            length = MappedData2.getDataLength(buffer);

        System.arraycopy(buffer, MappedData2.getDataOffset(buffer), data, offset, length);

        return length;
    }

    public static byte[] setData(byte[] buffer, byte[] data, int offset, int length) {
        byte[] newBuf = buffer;

        // With null data only the length field is rewritten; the stored data and its length stay
        // as they were.
        if(data != null) {
            int dataOffset = MappedData2.getDataOffset(buffer);

            // Old data is not carried into a grown array, since the new data replaces it.
            if(dataOffset + length > newBuf.length) {
                newBuf = new byte[dataOffset + length];
                System.arraycopy(buffer, 0, newBuf, 0, dataOffset);
            }

            MappedData2.writeInt(length, newBuf, dataLengthOffset);
            System.arraycopy(data, offset, newBuf, dataOffset, length);
        }

        MappedData2.setLength(newBuf);

        return newBuf;
    }

    public static byte[] setDataLength(byte[] buffer, int length) {
        int dataOffset = MappedData2.getDataOffset(buffer);
        byte[] newBuf = buffer;

        // Only the recorded length changes. Data bytes keep their old content in place, and a
        // grown array has zeros past the names.
        if(dataOffset + length > newBuf.length) {
            newBuf = new byte[dataOffset + length];
            System.arraycopy(buffer, 0, newBuf, 0, dataOffset);
        }

        MappedData2.writeInt(length, newBuf, dataLengthOffset);
        MappedData2.setLength(newBuf);

        return newBuf;
    }

    public static int getSrcNameOffset(byte[] buffer) {
        return headerSize;
    }

    public static int getDstNameOffset(byte[] buffer) {
        return headerSize + MappedData2.getSrcNameLength(buffer);
    }

    public static int getDataOffset(byte[] buffer) {
        return MappedData2.getDstNameOffset(buffer) + MappedData2.getDstNameLength(buffer);
    }

    public static int getSrcNameLength(byte[] buffer) {
        return MappedData2.getInt(buffer, srcNameLengthOffset);
    }

    public static int getDstNameLength(byte[] buffer) {
        return MappedData2.getInt(buffer, dstNameLengthOffset);
    }

    public static int getDataLength(byte[] buffer) {
        return MappedData2.getInt(buffer, dataLengthOffset);
    }

    public static byte getByte(byte[] buffer, int offset) {
        return buffer[offset];
    }
    
    public static short getShort(byte[] buffer, int offset) {
        // Little-endian: the first byte is the low half.
        int value = buffer[offset++] & 0xFF;
        value |= (buffer[offset++] & 0xFF) << 8;

        return (short)value;
    }

    private static void writeInt(int value, byte[] buffer, int offset) {
        // Writes the low byte first, matching getInt.
        buffer[offset++] = (byte)(value & 0xFF);
        buffer[offset++] = (byte)((value>>8) & 0xFF);
        buffer[offset++] = (byte)((value>>16) & 0xFF);
        buffer[offset++] = (byte)((value>>24) & 0xFF);
    }
    
    public static int getInt(byte[] buffer, int offset) {
        int value = buffer[offset++] & 0xFF;
        // The + acts like | here because the shifted bytes occupy separate bit ranges.
        value |= ((buffer[offset++] & 0xFF) << 8) + ((buffer[offset++] & 0xFF) << 16);
        value |= (buffer[offset++] & 0xFF) << 24;

        return value;
    }

    private static void writeLong(long value, byte[] buffer, int offset) {
        buffer[offset++] = (byte)(value & 0xFFL);
        buffer[offset++] = (byte)((value>>8) & 0xFFL);
        buffer[offset++] = (byte)((value>>16) & 0xFFL);
        buffer[offset++] = (byte)((value>>24) & 0xFFL);
        buffer[offset++] = (byte)((value>>32) & 0xFFL);
        buffer[offset++] = (byte)((value>>40) & 0xFFL);
        buffer[offset++] = (byte)((value>>48) & 0xFFL);
        buffer[offset++] = (byte)((value>>56) & 0xFFL);
    }

    public static long getLong(byte[] buffer, int offset) {
        // Masking with 0xFFL widens each byte to long before shifting, so shifts of 32 and more
        // work and sign bits are not extended.
        long value = buffer[offset++] & 0xFFL;
        value |= ((buffer[offset++] & 0xFFL) << 8) + ((buffer[offset++] & 0xFFL) << 16);
        value |= ((buffer[offset++] & 0xFFL) << 24) + ((buffer[offset++] & 0xFFL) << 32);
        value |= ((buffer[offset++] & 0xFFL) << 40) + ((buffer[offset++] & 0xFFL) << 48);
        value |= (buffer[offset++] & 0xFFL) << 56;
        
        return value;
    }
}
