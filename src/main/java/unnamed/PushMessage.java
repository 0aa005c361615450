/*
 * Holds a message with four optional fields, a boolean flag and the ints count, level and limit,
 * serialized as protobuf field numbers 1, 3, 4 and 5. Each setter also sets a has-flag, and only
 * fields whose flag is set are written out and counted in the size, so a field set to 0 is still
 * sent while an untouched one is not. parseFrom creates a fresh instance and fills it through
 * mergeFrom, which reads tags until the input ends.
 */
package unnamed;

import java.io.IOException;

public final class PushMessage extends ProtoMessage{
    /**
     * -1 marks the size as not yet computed; computeSerializedSize replaces it, and the setters do
     * not reset it.
     */
    public int cachedSize = -1;

    public boolean hasFlag;
    public boolean flag = false;

    public boolean hasCount;
    public int count = 0;

    public boolean hasLevel;
    public int level = 0;

    public boolean hasLimit;
    public int limit = 0;

    public static PushMessage parseFrom(byte[] data)
    {
        return (PushMessage)new PushMessage().mergeFromBytes(data);
    }

    @Override
    public int getCachedSize(){
        // The size is computed once, on first use, and then served from cachedSize.
        if (this.cachedSize < 0){
            computeSerializedSize();
        }
        return this.cachedSize;
    }

    @Override
    public void writeTo(com.xiaomi.push.c output) throws IOException{
        // Fields are written in rising field-number order, each only when its has-flag is set.
        if (hasFlagSet()){
            output.y(1, getFlag());
        }
        if (hasCountSet()){
            output.t(3, getCount());
        }
        if (hasLevelSet()){
            output.t(4, getLevel());
        }
        if (hasLimitSet()){
            output.t(5, getLimit());
        }
    }

    @Override
    public int computeSerializedSize(){
        int size = 0;
        if (hasFlagSet()){
            size += com.xiaomi.push.c.h(1, getFlag());
        }
        if (hasCountSet()){
            size += com.xiaomi.push.c.c(3, getCount());
        }
        if (hasLevelSet()){
            size += com.xiaomi.push.c.c(4, getLevel());
        }
        if (hasLimitSet()) {
            size += com.xiaomi.push.c.c(5, getLimit());
        }
        // Stores the total so later getCachedSize calls can skip the computation.
        this.cachedSize = size;
        return size;
    }

    @Override
    public PushMessage mergeFrom(ProtoInputStream input) {
        while (true){
            int tag = input.readTag();
            // A tag of 0 means the input is exhausted, so parsing stops and returns what has been
            // read.
            if (tag == 0) {
                return this;
            }
            // Tags are the field number shifted left by 3 with varint wire type 0: field 1 gives
            // 8, 3 gives 24, 4 gives 32 and 5 gives 40.
            if (tag == 8){
                setFlag(input.readBool());
                continue;
            }
            if (tag == 24){
                setCount(input.readInt32());
                continue;
            }
            if (tag == 32){
                setLevel(input.readInt32());
                continue;
            }
            if (tag == 40){
                setLimit(input.readInt32());
                continue;
            }
            // Any other tag is skipped through parseUnknownField; if it cannot be skipped, parsing
            // stops and returns the fields read so far.
            if (!parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    public PushMessage setFlag(boolean flag){
        this.hasFlag = true;
        this.flag = flag;
        return this;
    }

    public boolean hasFlagSet(){
        return this.hasFlag;
    }

    public boolean getFlag(){
        return this.flag;
    }

    public PushMessage setCount(int count){
        this.hasCount = true;
        this.count = count;
        return this;
    }

    public boolean hasCountSet(){
        return this.hasCount;
    }

    public int getCount(){
        return this.count;
    }

    public PushMessage setLevel(int level){
        this.hasLevel = true;
        this.level = level;
        return this;
    }

    public boolean hasLevelSet()
    {
        return this.hasLevel;
    }

    public int getLevel()
    {
        return this.level;
    }

    public PushMessage setLimit(int limit)
    {
        this.hasLimit = true;
        this.limit = limit;
        return this;
    }

    public boolean hasLimitSet()
    {
        return this.hasLimit;
    }

    public int getLimit()
    {
        return this.limit;
    }
}
