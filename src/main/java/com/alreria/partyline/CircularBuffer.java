/*
 * Holds a fixed-size ring of bytes: store appends at endData and wraps at totalLength, and the
 * retrieve methods take bytes from the oldest end. available counts unread bytes, so the oldest
 * byte always sits available bytes before endData, counting around the wrap. A write that runs
 * over unread data overwrites it and caps available at totalLength, which drops the oldest bytes.
 * setUpWithLength must run first, and store and both retrieve methods lock on the _buffer array.
 */
package com.alreria.partyline;

import android.util.Log;

public class CircularBuffer {
    protected byte[] _buffer;
    public int available;
    /**
     * Recomputed on every retrieve from endData and available, so it carries nothing between
     * calls.
     */
    int readPos;
    int endData;
    byte[] out;
    byte[] ret;
    public int totalLength;
    /**
     * Sized for requests of up to 640 bytes; retrieveDataAndConsume640 hands back this same array
     * each time.
     */
    byte[] buffer640 = new byte[640];

    /**
     * Calling it again discards any stored data, because it allocates a new array.
     */
    boolean setUpWithLength(int length) {
        this._buffer = new byte[length];
        this.endData = 0;
        this.available = 0;
        this.totalLength = length;
        Log.e("circle", "set up buffer:" + this.totalLength);
        return true;
    }

    boolean store(byte[] data, int length) {
        int bufreadpos = 0;
        // keep only the newest totalLength bytes when the input is larger than the buffer
        if (length > this.totalLength) {
            bufreadpos = length - this.totalLength;
            length = this.totalLength;
        }
        // Before setUpWithLength, totalLength is 0: the clamp above sets length to 0, and this
        // returns false before the null array is locked.
        if (this.totalLength < 1) {
            Log.e("circle", "no buffer for save");
            return false;
        }
        synchronized (this._buffer) {
            long space = this.totalLength - this.endData;
            if (space >= length) {
                System.arraycopy(data, bufreadpos, this._buffer, this.endData, length);
                this.endData += length;
                this.available += length;
                if (this.available > this.totalLength) {
                    this.available = this.totalLength;
                }
                return true;
            }
            // not enough room before the end: fill to the end, then wrap to the start
            System.arraycopy(data, bufreadpos, this._buffer, this.endData, (int) space);
            this.endData = 0;
            this.available = (int) (this.available + space);
            bufreadpos = (int) (bufreadpos + space);
            length = (int) (length - space);
            System.arraycopy(data, bufreadpos, this._buffer, 0, length);
            this.endData += length;
            this.available += length;
            if (this.available > this.totalLength) {
                this.available = this.totalLength;
            }
            return true;
        }
    }

    boolean storeData(byte[] data) {
        return store(data, data.length);
    }

    /**
     * Returns a one-byte array when the request is below 1 or larger than available; otherwise
     * returns a new array of exactly length bytes, taken from the oldest data.
     */
    byte[] retrieveDataAndConsume(long length) {
        if (length > this.available) {
            return new byte[1];
        }
        if (length < 1) {
            return new byte[1];
        }
        synchronized (this._buffer) {
            long startData;
            this.readPos = 0;
            // The data does not wrap, so it starts endData − available bytes in. With endData 800,
            // available 800 and length 640, bytes 0–639 come back and available drops to 160.
            if (this.endData >= this.available) {
                startData = this.endData - this.available;
                this.available = (int) (this.available - length);
                this.readPos = (int) (this.readPos + startData);
                out = new byte[((int) length)];
                try {
                    System.arraycopy(this._buffer, this.readPos, out, 0, (int) length);
                } catch (Exception e) {
                }
                return out;
            }
            this.readPos = 0;
            // The data wraps, so it starts available − endData bytes before the end. With
            // totalLength 1000, endData 440 and available 1000, startData is 440, and a 640-byte
            // request takes 560 bytes from the end and 80 from the front.
            startData = this.totalLength - (this.available - this.endData);
            this.readPos = (int) (this.readPos + startData);

            if ((this.totalLength - ((int) startData)) >= length) {
                this.available = (int) (this.available - length);
                out = new byte[(int) length];
                try {
                    System.arraycopy(this._buffer, this.readPos, out, 0, (int) length);
                } catch (Exception e2) {
                }
                return out;
            }
            ret = new byte[(int) length];
            try {
                System.arraycopy(this._buffer, this.readPos, ret, 0, (int) (this.totalLength - startData));
                System.arraycopy(this._buffer, 0, ret, (int) (this.totalLength - startData), (int) (length - (this.totalLength - startData)));
            } catch (Exception e5) {
            }
            this.available = (int) (this.available - length);
            return this.ret;
        }
    }

    /**
     * Follows the same reading rules but copies into buffer640 and returns it, so a caller must
     * use or copy the bytes before the next call.
     */
    byte[] retrieveDataAndConsume640(long length) {
        if (length > this.available) {
            return new byte[1];
        } else if (length < 1) {
            return new byte[1];
        } else {
            synchronized (this._buffer) {
                long startData;
                this.readPos = 0;
                if (this.endData >= this.available) {
                    startData = this.endData - this.available;
                    this.available = (int) (this.available - length);
                    this.readPos = (int) (this.readPos + startData);
                    try {
                        System.arraycopy(this._buffer, this.readPos, this.buffer640, 0, (int) length);
                    } catch (Exception e) {
                    }
                } else {
                    this.readPos = 0;
                    startData = this.totalLength - (this.available - this.endData);
                    this.readPos = (int) (this.readPos + startData);
                    if ((this.totalLength - ((int) startData)) >= length) {
                        this.available = (int) (this.available - length);
                        System.arraycopy(this._buffer, this.readPos, this.buffer640, 0, (int) length);
                    } else {
                        try {
                            System.arraycopy(this._buffer, this.readPos, this.buffer640, 0, (int) (this.totalLength - startData));
                            System.arraycopy(this._buffer, 0, this.buffer640, (int) (this.totalLength - startData), (int) (length - (this.totalLength - startData)));
                        } catch (Exception e3) {
                        }
                        this.available = (int) (this.available - length);
                    }
                }
            }
            return this.buffer640;
        }
    }

    /**
     * Drops all unread data without clearing the array; capacity is unchanged.
     */
    void reset() {
        this.available = 0;
        this.endData = 0;
    }
}
