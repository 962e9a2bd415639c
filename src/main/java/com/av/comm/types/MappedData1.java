/*
 * Encodes and decodes a message held in a byte array: a 42-byte little-endian header (magic,
 * length, timestamp, sequence number, fragment, type and three length fields) followed by the
 * source name, destination name and payload, packed back to back. The static methods work on any
 * array, and the instance methods apply them to mDataBuffer. A name or payload setter may return a
 * new, larger array; the instance versions then adopt it and set mReallocatedBuffer, which
 * isReallocatedBuffer reports. Each name or payload setter rewrites the length field to header
 * plus names plus payload.
 */
package com.av.comm.types;

import java.nio.charset.Charset;
import java.util.Arrays;

public class MappedData1 extends MappedData {

    /**
     * Only its first MAGIC_SIZE bytes, encoded with CHARSET, are written at offset 0 by setMagic.
     */
    public static final String MAGIC = "AVMD";
    public static final short TYPE_HEARTBEAT = 0x00;
    public static final short TYPE_BINARY = 0x01;
    public static final short TYPE_STRING = 0x02;
    public static final short TYPE_FILE = 0x03;
    public static final short TYPE_PING = 0x04;
    public static final short TYPE_ACK = 0x05;
    public static final short TYPE_NACK = 0x06;
        
    /**
     * Names and string payloads are encoded and decoded with the platform default charset, so a
     * name's byte length can differ from its character count.
     */
    private static final Charset CHARSET = Charset.defaultCharset();
    /**
     * Shared by all instances; each call to setSeqNo stores the current value and then increments
     * it, so the first message gets 0.
     */
    private static long seqCounter = 0;
    /**
     * Header layout in bytes: magic 0-3, length 4-7, timestamp 8-15, seqNo 16-23, fragment 24-27,
     * type 28-29, src name length 30-33, dst name length 34-37, data length 38-41.
     */
    private static final int MAGIC_SIZE = (Integer.SIZE / Byte.SIZE); // "AVMD";
    private static final int LENGTH_OFFSET = 0 + MAGIC_SIZE;
    private static final int TIMESTAMP_OFFSET = LENGTH_OFFSET + (Integer.SIZE / Byte.SIZE);
    private static final int SEQNO_OFFSET = TIMESTAMP_OFFSET + (Long.SIZE / Byte.SIZE);
    private static final int FRAGMENT_OFFSET = SEQNO_OFFSET + (Long.SIZE / Byte.SIZE);
    private static final int TYPE_OFFSET = FRAGMENT_OFFSET + (Integer.SIZE / Byte.SIZE);
    private static final int SRC_NAME_LENGTH_OFFSET = TYPE_OFFSET + (Short.SIZE / Byte.SIZE);
    private static final int DST_NAME_LENGTH_OFFSET = SRC_NAME_LENGTH_OFFSET + (Integer.SIZE / Byte.SIZE);
    private static final int DATA_LENGTH_OFFSET = DST_NAME_LENGTH_OFFSET + (Integer.SIZE / Byte.SIZE);
    /**
     * Works out to 42, the smallest buffer setBuffer accepts and the offset where the source name
     * starts.
     */
    private static final int HEADER_SIZE = DATA_LENGTH_OFFSET + (Integer.SIZE / Byte.SIZE);

    public static MappedData1 newInstance(final byte[] buffer) {
        return new MappedData1(buffer);
    }

    public MappedData1(final int size) {
        // Requests below the header size are raised to 42 bytes, so setBuffer accepts the array;
        // any extra bytes are spare room for names and data.
        byte[] data = new byte[size < HEADER_SIZE ? HEADER_SIZE : size];
        setBuffer(data, true);
    }
    
     public MappedData1(final MappedData1 copy) {
        // Copies only the logical message length stored in the header, not the whole source array,
        // and skips init so the copy keeps its sequence number and timestamp.
        final byte[] data = new byte[copy.getLength()];
        System.arraycopy(copy.getBuffer(), 0, data, 0, data.length);
        setBuffer(data, false);
    }

    public MappedData1(final byte[] buffer) {
        setBuffer(buffer, true);
    }
    
    @Override
    public State isValid() {
        State state = State.VALID;
        final long bufferLength = getBuffer().length;
        final int srcNameLength = getSrcNameLength(mDataBuffer);
        // Offsets are computed as long so that a huge length read from a corrupt header cannot
        // wrap around int and pass the bounds check.
        final long srcNameOffset = (long) HEADER_SIZE + srcNameLength;
        if (srcNameLength < 0 || srcNameOffset > bufferLength) {
            // invalid src name length
            state = State.INVALID_SRC_LENGTH;
        } else {
            final int dstNameLength = getDstNameLength(mDataBuffer);
            final long dstNameOffset = srcNameOffset + dstNameLength;
            if (dstNameLength < 0 || dstNameOffset > bufferLength) {
                state = State.INVALID_DST_LENGTH;
            } else {
                final int dataLength = getDataLength();
                if (dataLength < 0 || (dstNameOffset + dataLength) > bufferLength) {
                    state =State.INVALID_DATA_LENGTH;
                } else {
                    // Only types 2 to 6 are accepted here; TYPE_HEARTBEAT and TYPE_BINARY yield
                    // INVALID_TYPE.
                    switch(getType()) {
                        case MappedData1.TYPE_STRING:
                        case MappedData1.TYPE_FILE:
                        case MappedData1.TYPE_PING:
                        case MappedData1.TYPE_ACK:
                        case MappedData1.TYPE_NACK:
                            break;

                        default:
                            state = State.INVALID_TYPE;
                            break;
                    }
                }
            }
        }
        return state;
    }

    
    /**
     * Sets the buffer of this MappedData object.
     *
     * @param buffer reference to the buffer to be used (non-null)
     * @param init true - initialize the buffer, false - don't
     * @return true - set accepted, false - set not accepted
     */
    @Override
    public final boolean setBuffer(final byte[] buffer, final boolean init) {
        boolean result = false;
        // A null array or one shorter than 42 bytes is rejected and false is returned.
        if (buffer != null && buffer.length >= getLeastBufferSize()) {
            mDataBuffer = buffer;
            if (init) {
                init();
            }
            // Adopting a buffer clears the reallocation flag, so the flag only reports swaps made
            // by later setters.
            mReallocatedBuffer = false;
            result = true;
        }
        return result;
    }

    /**
     *
     * @return reference to buffer
     */
    @Override
    public byte[] getBuffer() {
        return mDataBuffer;
    }

    /**
     *
     * @return the size of this object (not the buffer's length)
     */
    @Override
    public int getSize() {
        // Computed from the name and data length fields, so it can be smaller than the array when
        // the array has spare room.
        return getSize(mDataBuffer);
    }

    /**
     * Initializes the content of the buffer.
     */
    @Override
    public void init() {
        // Zeroing bytes 16 to 41 first clears the three length fields, so setLength at the end
        // computes 42 + 0 + 0 = 42; the magic, length and timestamp bytes are overwritten anyway.
        Arrays.fill(mDataBuffer, SEQNO_OFFSET, HEADER_SIZE, (byte) 0x00);
        setMagic(mDataBuffer);
        setSeqNo(mDataBuffer);
        setTimestamp(mDataBuffer);
        setFragment(-1);
        setType(TYPE_STRING);
        setLength(mDataBuffer);
    }
    
    @Override
    public int getLength() {
        return getLength(mDataBuffer);
    }
    
    @Override
    public long getTimestamp() {
        return getTimestamp(mDataBuffer);
    }

    @Override
    public long getSeqNo() {
        return getSeqNo(mDataBuffer);
    }

    @Override
    public int getFragment() {
        return getFragment(mDataBuffer);
    }

    @Override
    public void setFragment(int fragment) {
        setFragment(mDataBuffer, fragment);
    }

    @Override
    public int getType() {
        return getType(mDataBuffer);
    }

    @Override
    public void setType(int type) {
        setType(mDataBuffer, type);
    }

    @Override
    public String getSrcName() {
        // Reads from HEADER_SIZE directly, matching the static getSrcNameOffset, which ignores its
        // argument.
        return new String(mDataBuffer, HEADER_SIZE, getSrcNameLength(mDataBuffer), CHARSET);
    }

    @Override
    public byte[] setSrcName(String name) {
        final byte[] buffer = setSrcName(mDataBuffer, name);
        // The OR keeps the flag set until isReallocatedBuffer(true) clears it, even if a later
        // setter reuses the array.
        mReallocatedBuffer |= buffer != mDataBuffer;
        if (mReallocatedBuffer) {
            mDataBuffer = buffer;
        }
        return buffer;
    }

    @Override
    public String getDstName() {
        return new String(mDataBuffer, getDstNameOffset(), getDstNameLength(mDataBuffer), CHARSET);
    }

    @Override
    public byte[] setDstName(String name) {
        final byte[] buffer = setDstName(mDataBuffer, name);
        mReallocatedBuffer |= buffer != mDataBuffer;
        if (mReallocatedBuffer) {
            mDataBuffer = buffer;
        }
        return buffer;
    }
    
    @Override
    public int getDataLength() {
        return getDataLength(mDataBuffer);
    }
    
    @Override
    public String getDataAsString() {
        return new String(mDataBuffer, getDataOffset(), getDataLength(), CHARSET);
    }

    @Override
    public int getData(final byte[] dst, final int offset, final int size) {
        return getData(mDataBuffer, dst, offset, size);
    }

    @Override
    public byte[] setData(final byte[] data, final int offset, final int size) {
        final byte[] buffer = setData(mDataBuffer, data, offset, size);
        mReallocatedBuffer |= buffer != null && buffer != mDataBuffer;
        if (mReallocatedBuffer) {
            mDataBuffer = buffer;
        }
        return buffer;
    }
    
    @Override
    public byte[] setDataLength(final int size) {
        final byte[] buffer = setDataLength(mDataBuffer, size);
        mReallocatedBuffer |= buffer != mDataBuffer;
        if (mReallocatedBuffer) {
            mDataBuffer = buffer;
        }
        return buffer;
    }

    

    private int getDstNameOffset() {
        // The destination name follows the source name, so its offset moves whenever the source
        // name length changes.
        return HEADER_SIZE + getSrcNameLength(mDataBuffer);
    }
    
    public int getDataOffset() {
        return getDstNameOffset() + getDstNameLength(mDataBuffer);
    }

    @Override
    public boolean isReallocatedBuffer(final boolean reset) {
        // Reports whether a name or data setter swapped arrays since the flag was last cleared.
        // When reset is true, the flag is also cleared.
        final boolean result = mReallocatedBuffer;
        if (reset) {
            mReallocatedBuffer = false;
        }
        return result;
    }


    
// Static methods    

    public static int getLeastBufferSize() {
        return HEADER_SIZE;
    }
    
    public static byte[] createLeastBuffer() {
        return new byte[getLeastBufferSize()];
    }
    
    public static byte[] createBuffer(int payloadSize) {
        // A negative payload size is treated as zero.
        return new byte[getLeastBufferSize() + (payloadSize < 0 ? 0 : payloadSize)];
    }

    public static String getMagic() {
        return MAGIC;
    }

    public static boolean setMagic(byte[] data) {
        boolean result = false;
        if (data.length >= MAGIC_SIZE) {
            // The magic is written only when the array has room for its four bytes; otherwise
            // false is returned and nothing changes.
            System.arraycopy(MAGIC.getBytes(CHARSET), 0, data, 0, MAGIC_SIZE);
            result = true;
        }
        return result;
    }

    public static int getSize(byte[] data) {
        // Example: source name 3 bytes, destination name 2, data 5 gives 42 + 3 + 2 + 5 = 52.
        return getDataOffset(data) + getDataLength(data);
    }

    public static int getLength(byte[] data) {
        return getInt(data, LENGTH_OFFSET);
    }

    public static void setLength(byte[] data) {
        // The stored length is recomputed from the current length fields, so it must be called
        // after any of them change.
        putInt(getSize(data), data, LENGTH_OFFSET);
    }
    
    public static long getTimestamp(byte[] data) {
        return getLong(data, TIMESTAMP_OFFSET);
    }
    
    public static void setTimestamp(byte[] data) {
        putLong(System.currentTimeMillis(), data, TIMESTAMP_OFFSET);
    }

    public static long getSeqNo(byte[] data) {
        return getLong(data, SEQNO_OFFSET);
    }

    public static void setSeqNo(byte[] data) {
        // Post-increment stores the counter's current value and then advances it.
        putLong(seqCounter++, data, SEQNO_OFFSET);
    }

    public static int getFragment(byte[] data) {
        return getInt(data, FRAGMENT_OFFSET);
    }

    public static void setFragment(byte[] data, int fragment) {
        putInt(fragment, data, FRAGMENT_OFFSET);
    }
    
    public static int getType(byte[] data) {
        return getShort(data, TYPE_OFFSET);
    }
    
    public static void setType(byte[] data, int type) {
        // Keeps the low 16 bits and writes the low byte first, matching the byte order getShort
        // reads.
        short typeShort = (short)(0xFFFF & type);
        data[TYPE_OFFSET] = (byte)(typeShort & 0xFF);
        data[TYPE_OFFSET + 1] = (byte)((typeShort >> 8) & 0xFF);
    }
    
    public static String getSrcName(byte[] data) {
        return new String(data, getSrcNameOffset(data), getSrcNameLength(data), CHARSET);
    }
    
    public static byte[] setSrcName(byte[] data, String name) {
        name = name == null ? "" : name;
        final int srcNameOffset = getSrcNameOffset(data);
        final byte[] src = name.getBytes(CHARSET);
        byte[] buffer;
        // The new name fits if it ends before the room left for destination name and data.
        // Example: a 52-byte array with data lengths 2 and 5 leaves room up to 45; a 6-byte name
        // ends at 48, so a 55-byte array is allocated and only the 42 header bytes are copied.
        if ((srcNameOffset + src.length) > (data.length - getDstNameLength(data) - getDataLength(data))) {
            // Allocate a new, bigger buffer
            buffer = new byte[srcNameOffset + src.length + getDstNameLength(data) + getDataLength(data)];
            // Copy old data
            System.arraycopy(data, 0, buffer, 0, getSrcNameOffset(data));
        } else {
            // Overwrite existing buffer
            buffer = data;
        }
        // Offsets are still read from the old array here, before the source name length is
        // rewritten; updating the length first would shift getDstNameOffset(data) when the same
        // array is reused. System.arraycopy handles the overlapping move in that case.
        if ((getDstNameLength(data) + getDataLength(data)) > 0) {
            // Copy the dest name and data to the new location
            // DstName first
            System.arraycopy(data,
                    getDstNameOffset(data),
                    buffer,
                    getSrcNameOffset(data) + src.length,
                    getDstNameLength(data) + getDataLength(data));
        }
        // Correct the name length
        putInt(src.length, buffer, SRC_NAME_LENGTH_OFFSET);
        // Copy the new name
        System.arraycopy(src, 0, buffer, getSrcNameOffset(buffer), src.length);
        // Update length field
        setLength(buffer);
        // The result may be the same array or a new one, and the caller must use the returned
        // array from then on.
        return buffer;
    }

    public static String getDstName(byte[] data) {
        return new String(data, getDstNameOffset(data), getDstNameLength(data), CHARSET);
    }
    
    public static byte[] setDstName(byte[] data, String name) {
        name = name == null ? "" : name;
        final int dstNameOffset = getDstNameOffset(data);
        final byte[] src = name.getBytes(CHARSET);
        byte[] buffer;
        // Grows only when the new destination name would push the data past the array end; in that
        // case the whole old array is copied, which the new, larger array can hold.
        if ((dstNameOffset + src.length) > (data.length - getDataLength(data))) {
            // Allocate a new, bigger buffer
            buffer = new byte[dstNameOffset + src.length + getDataLength(data)];
            // Copy old data
            System.arraycopy(data,
                    0,
                    buffer,
                    0,
                    data.length);
        } else {
            // Overwrite existing buffer
            buffer = data;
        }
        // Moves the payload to follow the new destination name, again using offsets from the old
        // array before its destination length field is updated.
        if (getDataLength(data) > 0) {
            // Copy the data to the new location
            System.arraycopy(data,
                    getDataOffset(data),
                    buffer,
                    getDstNameOffset(data) + src.length,
                    getDataLength(data));
        }
        // Correct the name length
        putInt(src.length, buffer, DST_NAME_LENGTH_OFFSET);
        // Copy the new name
        System.arraycopy(src, 0, buffer, getDstNameOffset(buffer), src.length);
        // Update length field
        setLength(buffer);
        return buffer;
    }
    
    public static String getDataAsString(byte[] data) {
        return new String(data, getDataOffset(data), getDataLength(data), CHARSET);
    }
    
    public static int getData(byte[] src, byte[] dst, int offset, int size) {
        // The copy is clamped twice: first to the room left in dst after offset, then to the
        // stored data length, and the clamped count is returned.
        if ((offset + size) > dst.length) {
            size = dst.length - offset;
        }
        if (size > getDataLength(src)) {
            size = getDataLength(src);
        }
        System.arraycopy(src,
                getDataOffset(src),
                dst,
                offset,
                size);
        return size;
    }

    public static byte[] setData(byte[] dst, byte[] src, int offset, int size) {
        if (src != null) {
            // The payload starts right after both names; a null src leaves the data untouched and
            // only refreshes the length field.
            final int dataOffset = getDataOffset(dst);
            // if new data too big, make dst bigger
            if ((getDataOffset(dst) + size) > dst.length) {
                // Allocate a new, bigger buffer
                byte[] tmp = new byte[getDataOffset(dst) + size];
                // Copy old data
                System.arraycopy(dst, 0, tmp, 0, dataOffset);
                // The new array holds exactly header, names and the new payload; the old payload
                // bytes are not copied because they are replaced.
                dst = tmp;
            }
            
            // correct length
            putInt(size, dst, DATA_LENGTH_OFFSET);
            // copy new data
            System.arraycopy(src, offset, dst, dataOffset, size);
        }
        // update size
        setLength(dst);
        return dst;
    }
        
    public static byte[] setDataLength(byte[] dst, int size) {
        // if new data too big, make dst bigger
        final int dataOffset = getDataOffset(dst);
        // When the array is large enough, the bytes already in it become the payload; in a new
        // array, the payload area starts zeroed.
        if ((dataOffset + size) > dst.length) {
            // Allocate a new, bigger buffer
            byte[] tmp = new byte[dataOffset + size];
            // Copy old data
            System.arraycopy(dst, 0, tmp, 0, dataOffset);
            dst = tmp;
        }

        // correct length
        putInt(size, dst, DATA_LENGTH_OFFSET);
        // update size
        setLength(dst);
        return dst;
    }
        
    // offset -------------------------------------------------------------------------------------
    public static int getSrcNameOffset(byte[] data) {
        return HEADER_SIZE;
    }
    
    public static int getDstNameOffset(byte[] data) {
        return HEADER_SIZE + getSrcNameLength(data);
    }
    
    public static int getDataOffset(byte[] data) {
        return getDstNameOffset(data) + getDstNameLength(data);
    }

    // length -------------------------------------------------------------------------------------
    public static int getSrcNameLength(byte[] data) {
        return getInt(data, SRC_NAME_LENGTH_OFFSET);
    }
    
    public static int getDstNameLength(byte[] data) {
        return getInt(data, DST_NAME_LENGTH_OFFSET);
    }

    public static int getDataLength(byte[] data) {
        return getInt(data, DATA_LENGTH_OFFSET);
    }

    public static byte getByte(byte[] data, int offset) {
        return data[offset];
    }
    
    public static short getShort(byte[] data, int offset) {
        // Little-endian: the first byte is the low one, and masking with 0xFF stops sign extension
        // before the bytes are combined.
        return (short)((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
    }
    
    private static void putInt(int value, byte[] data, int offset) {
        data[offset++] = (byte)(value & 0xFF);
        data[offset++] = (byte)((value >> 8) & 0xFF);
        data[offset++] = (byte)((value >> 16) & 0xFF);
        data[offset++] = (byte)((value >> 24) & 0xFF);
    }

    public static int getInt(byte[] data, int offset) {
        // Little-endian, matching putInt; each byte is masked to 0-255 before it is shifted into
        // place.
        return (data[offset++] & 0xFF) |
                ((data[offset++] & 0xFF) << 8) |
                ((data[offset++] & 0xFF) << 16) |
                ((data[offset++] & 0xFF) << 24);
    }
    
    private static void putLong(long value, byte[] data, int offset) {
        data[offset]   = (byte)(value & 0xFF);
        data[offset+1] = (byte)((value >> 8) & 0xFF);
        data[offset+2] = (byte)((value >> 16) & 0xFF);
        data[offset+3] = (byte)((value >> 24) & 0xFF);
        data[offset+4] = (byte)((value >> 32) & 0xFF);
        data[offset+5] = (byte)((value >> 40) & 0xFF);
        data[offset+6] = (byte)((value >> 48) & 0xFF);
        data[offset+7] = (byte)((value >> 56) & 0xFF);
    }
    
    public static long getLong(byte[] data, int offset) {
        // Masking with 0xFFL widens each byte to long, so shifts of 32 bits and more keep their
        // bits instead of wrapping as int shifts would.
        return (data[offset++] & 0xFFL) |
                ((data[offset++] & 0xFFL) << 8) |
                ((data[offset++] & 0xFFL) << 16) |
                ((data[offset++] & 0xFFL) << 24) |
                ((data[offset++] & 0xFFL) << 32) |
                ((data[offset++] & 0xFFL) << 40) |
                ((data[offset++] & 0xFFL) << 48) |
                ((data[offset++] & 0xFFL) << 56);
    }
    
    @Override
    public String toString() {
        String message;
        // Only TYPE_STRING shows its payload; heartbeat, binary and any other type print the
        // unknown label.
        switch (getType()) {
            case TYPE_STRING:
                message = getDataAsString();
                break;
                
            case TYPE_FILE:
                message = "FILE";
                break;
                
            case TYPE_ACK:
                message = "ACK";
                break;
                
            case TYPE_NACK:
                message = "NACK";
                break;
                
            case TYPE_PING:
                message = "PING";
                break;
                
            default:
                message = "unknown msg type";
                break;
        }
        return message + " (from=" + getSrcName() + " to=" + getDstName() + " seq=" + getSeqNo() + " frg=" + getFragment() + ")";
    }
    
}
