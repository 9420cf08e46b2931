/*
 * Decodes a binary packet, given as bytes or as Base64 text, by moving one running offset through
 * the array. It reads the fixed header, then the optional key, payload, checksum, optional CRC and
 * optional JSON metadata. Bits in the flag byte, tested through PacketFlags, decide which optional
 * sections are present. Each variable-length section is checked against the remaining bytes before
 * it is copied, so a malformed packet throws from the constructor.
 */
package packet;

import android.util.Base64;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import security.Encryption;

/*
This class parses Base64 encoded packets.
The packet contains,

 -------------------------------------------------------------------------------------------------------------------------------
| packet_id (4 bytes) | encryption (1 byte) | flags(8 bits) | sec_key_len(4 bytes optional) | sec_key(sec_key_len optional) |
 -------------------------------------------------------------------------------------------------------------------------------
| message_len(4 bytes) | encrypted_message(message_len) | checksum(4 bytes) | crc(4 or 8 bytes optional) |
 -------------------------------------------------------------------------------------------------------------------------------
| metadata_len(4 bytes optional) | metadata(json optional) |
 -------------------------------------------------------------------------------------------------------------------------------
 */
public class Packet {

    /**
     * Original bytes, kept so toString can reproduce the packet exactly.
     */
    private byte[] rawData = null;

    private int messageId = 0;

    private int flags = Encryption.Mode.DEFAULT_PAYLOAD_ENCRYPTION.getValue();

    private PacketFlags flagSet = null;

    private byte[] payload = null;

    private byte[] encryptedKey = null;

    private int checksum = 0;

    private long crc = 0;

    private Hashtable metadata = null;

    public Packet(String encoded)
    {
        this(Base64.decode(encoded, Base64.NO_WRAP));
    }

    public Packet(byte[] rawData)
    {
        // ByteBuffer defaults to big-endian, so every length and integer field is read with the
        // most significant byte first.
        ByteBuffer byteBuffer = ByteBuffer.wrap(rawData);

        int intByteOffset = 0;

        // This relative read moves the position to 4. Later scalar reads use absolute offsets, and
        // each bulk copy sets the position explicitly first.
        messageId = byteBuffer.getInt();

        intByteOffset += 4;

        int flags = byteBuffer.get(4);
        ++intByteOffset;

        // The flag byte is sign-extended into an int, then cast back to byte wherever flags are
        // tested, which restores the original bits.
        int flagBits = byteBuffer.get(5);
        ++intByteOffset;

        // check sec key packet bit
        byte[] encryptedKey = null;

        if(PacketFlags.hasFlag(PacketFlags.PacketFlag.containsSecKey, (byte)flagBits))
        {
            // The key length sits at offset 6, right after the header. For example, key_len 16
            // puts the payload length at offset 26.
            int key_len = byteBuffer.getInt(intByteOffset);
            intByteOffset += 4;
            // The length is checked before allocation, so a negative or oversized value throws
            // BufferUnderflowException instead of over-allocating or reading past the end.
            checkLength(key_len, intByteOffset, byteBuffer.capacity());

            encryptedKey = new byte[key_len];
            ((Buffer) byteBuffer).position(intByteOffset);
            byteBuffer.get(encryptedKey, 0, key_len);
            intByteOffset += key_len;
        }

        int packet_len = byteBuffer.getInt(intByteOffset);
        intByteOffset += 4;
        checkLength(packet_len, intByteOffset, byteBuffer.capacity());

        byte[] payload = new byte[packet_len];
        ((Buffer) byteBuffer).position(intByteOffset);
        byteBuffer.get(payload, 0, packet_len);
        intByteOffset += packet_len;

        int checksum = byteBuffer.getInt(intByteOffset);
        intByteOffset += 4;

        long crc = 0;

        // If both CRC bits are set, only the 32-bit CRC is read.
        if(PacketFlags.hasFlag(PacketFlags.PacketFlag.containsCRC32, (byte)flagBits)){
            crc = byteBuffer.getInt(intByteOffset);
            intByteOffset += 4;
        }
        else if(PacketFlags.hasFlag(PacketFlags.PacketFlag.containsCRC64, (byte)flagBits))
        {
            crc = byteBuffer.getLong(intByteOffset);
            intByteOffset += 8;
        }

        Hashtable metadata = null;

        // Metadata is read only when bytes remain after the checksum and CRC; otherwise it stays
        // null.
        if(byteBuffer.capacity() > intByteOffset)
        {
            long metadata_len = byteBuffer.getInt(intByteOffset);
            intByteOffset += 4;

            // A zero or negative length means there is no metadata.
            if(metadata_len > 0) {
                checkLength((int) metadata_len, intByteOffset, byteBuffer.capacity());
                byte[] metadata_byte = new byte[(int) metadata_len];

                ((Buffer) byteBuffer).position(intByteOffset);
                byteBuffer.get(metadata_byte, 0, (int) metadata_len);

                String metadataStr = null;

                try{
                    metadataStr = new String(metadata_byte, StandardCharsets.UTF_8);
                }catch(Exception e)
                {

                }

                // parse returns null for malformed JSON, which leaves metadata null.
                metadata = (Hashtable) JsonParser.parse(metadataStr);
            }
        }

        this.payload = payload;
        this.encryptedKey = encryptedKey;
        this.flags = flags;
        this.messageId = messageId;
        this.checksum = checksum;
        this.crc = crc;
        this.flagSet = new PacketFlags((byte)flagBits);
        this.rawData = rawData;
        this.metadata = metadata;

    }

    private static void checkLength(int length, int offset, int limit) {
        // Compares against the remaining room instead of adding offset and length, so a huge
        // length cannot overflow the sum. For example, limit 40 and offset 30 allow at most 10
        // bytes.
        if (length < 0 || length > limit - offset) {
            throw new BufferUnderflowException();
        }
    }

    public int getFlags() {
        return flags;
    }

    public byte[] getPayload() {
        return payload;
    }

    public PacketFlags getFlagSet() {
        return flagSet;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    @Override
    public String toString() {
        // Re-encodes the stored raw bytes, not the parsed fields.
        return Base64.encodeToString(this.rawData,Base64.NO_WRAP);
    }
}
