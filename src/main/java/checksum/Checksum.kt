package checksum

/**
 * The pen frames' check byte: CRC-8 with polynomial 0x07, initial value 0, no reflection, and a
 * final XOR of 0x55, over the first [length] bytes.
 */
class Checksum {
    fun compute(data: ByteArray, length: Int): Long {
        var crc = 0
        for (i in 0 until length) {
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 0x80 != 0) (crc shl 1) xor 0x07 else crc shl 1
                crc = crc and 0xFF
            }
        }
        return (crc xor 0x55).toLong()
    }
}
