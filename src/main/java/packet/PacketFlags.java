/*
 * Tests bits of a packet flag byte, where each PacketFlag names its bit position. The static form
 * checks a raw byte before any instance exists.
 */
package packet;

public class PacketFlags {
    private byte flagBits;

    public PacketFlags(byte flags)
    {
        this.flagBits = flags;
    }

    public static boolean hasFlag(PacketFlag flag,byte flagBits)
    {
        // Bits 0 to 4 survive the byte's sign extension, so the masked value is positive when set.
        // For example, 0x11 sets containsSecKey and containsCRC32.
        return (flagBits & (1 << (flag.getBit()))) > 0;
    }

    public boolean hasFlag(PacketFlag flag)
    {
        return (this.flagBits & (1 << (flag.getBit()))) > 0;
    }

    public enum PacketFlag{

        containsSecKey(0), // packet carries a length-prefixed security key
        isSecKeyEncrypted(1),
        isEncoded(2),
        containsCRC64(3), // includes 64-bit CRC
        containsCRC32(4); // includes 32-bit CRC

        private int bit;

        PacketFlag(int bit)
        {
            this.bit = bit;
        }

        public int getBit() {
            return this.bit;
        }
    }
}
