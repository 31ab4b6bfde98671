/*
 * Reconciles the requested resource groups in `mask` with the groups already held in `loadedMask`.
 * It first drops the image and data references of each group that is held but no longer requested.
 * It then marks each newly requested group as loaded and records that group's pending items as
 * bits in `lowMask`, `midMask` and `highMask`. The chosen item bits depend on `currentScreen`,
 * `brighten`, `layout` and `saveData2[4]`. Finally it counts those bits into `bitCount` and resets
 * `frameCount` to 0, leaving all results in shared static fields.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    /**
     * `applyFlags` sets bit 512 here on every call and never clears it.
     */
    public static long flags;
    public static Actor bubbleAnim = new Actor();
    public static long frameCount2;
    public static boolean brighten;
    public static int bitCount;
    public static int frameCount;
    public static int offsetX2;
    public static int offsetY2;
    public static int layout;
    public static int lastIndex;
    /**
     * Slots are filled per group; `applyFlags` only nulls them. Slot 12 is shared by groups 512,
     * 1024 and 2048, and slot 14 by groups 128 and 16384.
     */
    public static Image[] images = new Image[22];
    public static byte[] aquariumData;
    public static byte[] dataChunkC;
    public static byte[] dataChunkD;
    public static byte[] dataChunkE;
    public static byte[] dataChunkF;
    public static byte[] bloatSmallData;
    public static byte[] dataChunkH;
    public static byte[] commonData;
    public static byte[] dataChunkJ;
    public static byte[] bubbleData;
    public static byte[] dataChunkL;
    public static byte[] dataChunkM;
    public static byte[] dataChunkN;
    public static byte[] dataChunkO;
    public static byte[] dataChunkP;
    /**
     * Byte 4 picks a variant in `applyFlags`. Only 0 and 1 select item bits, and other values
     * select none.
     */
    public static byte[] saveData2 = new byte[0x52];
    /**
     * These three masks hold one bit per pending item. They are rebuilt from zero on each
     * `applyFlags` call, so they only describe groups newly requested by that call.
     */
    public static long lowMask;
    public static long midMask;
    public static long highMask;
    /**
     * Group bits held are 2, 8, 16 and the powers of two from 32 to 32768. Bit 4 is never stored
     * here, though requesting it still sets `highMask` bit 64.
     */
    public static int loadedMask;
    public static byte[] commonPalette;
    public static byte[] dataChunkT;

    /** Releases the resource groups that are loaded but not requested in mask,
     *  marks newly requested groups in the load masks, and counts the set bits. */
    public void applyFlags(int mask) {
        lastIndex = -1;
        setSoftKeyLabels(" ", " ");
        // Clearing the masks first keeps items requested by an earlier call out of this call's
        // count.
        lowMask = 0;
        midMask = 0;
        highMask = 0;
        flags |= 512;
        // Release runs before marking new loads, and each group is released only if it is actually
        // held. Example: with `loadedMask` = 0x58 (8|16|64) and `mask` = 0x48, only group 16 is
        // dropped, leaving `loadedMask` = 0x48. Each negative constant is the complement of its
        // bit, e.g. -9 is ~8.
        if ((mask & 8) == 0 && (loadedMask & 8) != 0) {
            images[0] = null;
            images[1] = null;
            images[2] = null;
            loadedMask &= -9;
        }
        if ((mask & 2) == 0 && (loadedMask & 2) != 0) {
            commonPalette = null;
            dataChunkT = null;
            loadedMask &= -3;
        }
        if ((mask & 16) == 0 && (loadedMask & 16) != 0) {
            images[9] = null;
            aquariumData = null;
            images[18] = null;
            dataChunkL = null;
            images[19] = null;
            dataChunkM = null;
            images[13] = null;
            dataChunkN = null;
            images[17] = null;
            loadedMask &= -17;
        }
        if ((mask & 32) == 0 && (loadedMask & 32) != 0) {
            images[10] = null;
            loadedMask &= -33;
        }
        if ((mask & 64) == 0 && (loadedMask & 64) != 0) {
            images[3] = null;
            dataChunkC = null;
            images[4] = null;
            dataChunkD = null;
            images[5] = null;
            dataChunkE = null;
            images[6] = null;
            dataChunkF = null;
            images[7] = null;
            bloatSmallData = null;
            images[8] = null;
            dataChunkH = null;
            loadedMask &= -65;
        }
        if ((mask & 128) == 0 && (loadedMask & 128) != 0) {
            images[14] = null;
            bubbleData = null;
            loadedMask &= -129;
        }
        if ((mask & 256) == 0 && (loadedMask & 256) != 0) {
            images[11] = null;
            commonData = null;
            loadedMask &= -257;
        }
        // Groups 512, 1024 and 2048 all null the same slot 12 and `dataChunkJ`. Releasing any one
        // of them clears that shared slot, but only its own `loadedMask` bit.
        if ((mask & 512) == 0 && (loadedMask & 512) != 0) {
            images[12] = null;
            dataChunkJ = null;
            loadedMask &= -513;
        }
        if ((mask & 1024) == 0 && (loadedMask & 1024) != 0) {
            images[12] = null;
            dataChunkJ = null;
            loadedMask &= -1025;
        }
        if ((mask & 2048) == 0 && (loadedMask & 2048) != 0) {
            images[12] = null;
            dataChunkJ = null;
            loadedMask &= -2049;
        }
        if ((mask & 4096) == 0 && (loadedMask & 4096) != 0) {
            images[15] = null;
            loadedMask &= -4097;
        }
        if ((mask & 8192) == 0 && (loadedMask & 8192) != 0) {
            images[16] = null;
            dataChunkO = null;
            loadedMask &= -8193;
        }
        // Group 16384 shares slot 14 and `bubbleData` with group 128.
        if ((mask & 16384) == 0 && (loadedMask & 16384) != 0) {
            images[14] = null;
            bubbleData = null;
            loadedMask &= -16385;
        }
        if ((mask & 32768) == 0 && (loadedMask & 32768) != 0) {
            images[20] = null;
            images[21] = null;
            dataChunkP = null;
            loadedMask &= -32769;
        }
        // From here on a group is only marked. Nothing is read or decoded in this method, and a
        // group already held adds no bits.
        if ((mask & 8) != 0 && (loadedMask & 8) == 0) {
            lowMask |= 7;
            loadedMask |= 8;
        }
        // Group 2 always adds `highMask` bit 2, plus at most one variant bit. Screen 1 adds bit 1,
        // screen 33 adds 4 or 8 by `brighten`, and any other screen adds 32 or 16 for
        // `saveData2[4]` values 0 or 1.
        if ((mask & 2) != 0 && (loadedMask & 2) == 0) {
            highMask |= 2L;
            if (BaseCanvas.currentScreen == 1) {
                highMask |= 1L;
            } else if (BaseCanvas.currentScreen == 33) {
                highMask |= brighten ? 4L : 8L;
            } else {
                switch (saveData2[4]) {
                    case 0:
                        highMask |= 32L;
                        break;
                    case 1:
                        highMask |= 16L;
                        break;
                    default:
                        break;
                }
            }
            loadedMask |= 2;
        }
        // This bit is set whenever group 2 or 4 is requested, even if group 2 is already held. It
        // is excluded from the count at the end.
        if ((mask & 2) != 0 || (mask & 4) != 0) {
            highMask |= 64L;
        }
        if ((mask & 16) != 0 && (loadedMask & 16) == 0) {
            lowMask |= 8L;
            midMask |= 1L;
            lowMask |= 16L;
            midMask |= 2L;
            lowMask |= 32L;
            midMask |= 4L;
            lowMask |= 64L;
            midMask |= 8L;
            lowMask |= 128L;
            loadedMask |= 16;
        }
        if ((mask & 32) != 0 && (loadedMask & 32) == 0) {
            lowMask |= 256L;
            loadedMask |= 32;
        }
        if ((mask & 64) != 0 && (loadedMask & 64) == 0) {
            // `layout` is read after `resetLayout()` runs, so the switch sees whatever value that
            // call leaves. Layout 0 takes low bits 9–14 and mid bits 4–9, layout 1 takes low bits
            // 21–26 and mid bits 16–21, and layout 2 takes low bits 15–20 and mid bits 10–15. Any
            // other layout still marks the group loaded, but with no pending items.
            resetLayout();
            switch (layout) {
                case 0:
                    lowMask |= 512L;
                    midMask |= 16L;
                    lowMask |= 1024L;
                    midMask |= 32L;
                    lowMask |= 2048L;
                    midMask |= 64L;
                    lowMask |= 4096L;
                    midMask |= 128L;
                    lowMask |= 8192L;
                    midMask |= 256L;
                    lowMask |= 16384L;
                    midMask |= 512L;
                    break;
                case 1:
                    lowMask |= 2097152L;
                    midMask |= 65536L;
                    lowMask |= 4194304L;
                    midMask |= 131072L;
                    lowMask |= 8388608L;
                    midMask |= 262144L;
                    lowMask |= 16777216L;
                    midMask |= 524288L;
                    lowMask |= 33554432L;
                    midMask |= 1048576L;
                    lowMask |= 67108864L;
                    midMask |= 2097152L;
                    break;
                case 2:
                    lowMask |= 32768L;
                    midMask |= 1024L;
                    lowMask |= 65536L;
                    midMask |= 2048L;
                    lowMask |= 131072L;
                    midMask |= 4096L;
                    lowMask |= 262144L;
                    midMask |= 8192L;
                    lowMask |= 524288L;
                    midMask |= 16384L;
                    lowMask |= 1048576L;
                    midMask |= 32768L;
                    break;
                default:
                    break;
            }
            loadedMask |= 64;
        }
        if ((mask & 128) != 0 && (loadedMask & 128) == 0) {
            lowMask |= 134217728L;
            midMask |= 4194304L;
            loadedMask |= 128;
        }
        if ((mask & 256) != 0 && (loadedMask & 256) == 0) {
            lowMask |= 268435456L;
            midMask |= 8388608L;
            loadedMask |= 256;
        }
        if ((mask & 512) != 0 && (loadedMask & 512) == 0) {
            lowMask |= 536870912L;
            midMask |= 16777216L;
            loadedMask |= 512;
        }
        if ((mask & 1024) != 0 && (loadedMask & 1024) == 0) {
            lowMask |= 1073741824L;
            midMask |= 33554432L;
            loadedMask |= 1024;
        }
        if ((mask & 2048) != 0 && (loadedMask & 2048) == 0) {
            // 2147483648L is bit 31. The long literal keeps the value from overflowing an int.
            lowMask |= 2147483648L;
            midMask |= 67108864L;
            loadedMask |= 2048;
        }
        // A `saveData2[4]` value other than 0 or 1 marks the group loaded with nothing pending.
        if ((mask & 4096) != 0 && (loadedMask & 4096) == 0) {
            switch (saveData2[4]) {
                case 0:
                    lowMask |= 4294967296L;
                    break;
                case 1:
                    lowMask |= 8589934592L;
                    break;
                default:
                    break;
            }
            loadedMask |= 4096;
        }
        // Besides its item bits, this group sets the `offsetX2`/`offsetY2` position for the chosen
        // variant. For other variant values those offsets keep their previous values.
        if ((mask & 8192) != 0 && (loadedMask & 8192) == 0) {
            switch (saveData2[4]) {
                case 0:
                    lowMask |= 17179869184L;
                    midMask |= 134217728L;
                    offsetX2 = 130;
                    offsetY2 = 18;
                    break;
                case 1:
                    lowMask |= 34359738368L;
                    midMask |= 268435456L;
                    offsetX2 = 117;
                    offsetY2 = 39;
                    break;
                default:
                    break;
            }
            loadedMask |= 8192;
        }
        if ((mask & 16384) != 0 && (loadedMask & 16384) == 0) {
            lowMask |= 68719476736L;
            midMask |= 536870912L;
            loadedMask |= 16384;
        }
        if ((mask & 32768) != 0 && (loadedMask & 32768) == 0) {
            // `brighten` picks one bit of each pair: bit 37 or 38, then one low/mid pair per
            // layout.
            lowMask |= brighten ? 137438953472L : 274877906944L;
            switch (layout) {
                case 0:
                    lowMask |= brighten ? 549755813888L : 1099511627776L;
                    midMask |= brighten ? 1073741824L : 2147483648L;
                    break;
                case 1:
                    lowMask |= brighten ? 2199023255552L : 4398046511104L;
                    midMask |= brighten ? 4294967296L : 8589934592L;
                    break;
                case 2:
                    lowMask |= brighten ? 8796093022208L : 17592186044416L;
                    midMask |= brighten ? 17179869184L : 34359738368L;
                    break;
                default:
                    break;
            }
            loadedMask |= 32768;
        }
        // `bitCount` is the number of pending items across all three masks. Example: `mask` = 8
        // with nothing held gives `lowMask` = 7, so `bitCount` = 3.
        frameCount = 0;
        bitCount = 0;
        for (int i = 0; i < 64; i++) {
            if ((lowMask >> i & 1L) == 1) {
                bitCount++;
            }
            if ((midMask >> i & 1L) == 1) {
                bitCount++;
            }
            if ((highMask >> i & 1L) == 1) {
                bitCount++;
            }
        }
        // Bit 64 is not a pending item, so it is not counted. Example: `mask` = 2 on screen 1
        // gives `highMask` = 2|1|64 = 67, which has 3 bits, so `bitCount` = 2.
        if ((highMask & 64L) == 64L) {
            bitCount--;
        }
    }

}
