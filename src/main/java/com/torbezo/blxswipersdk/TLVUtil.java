/*
 * Decodes BER-TLV hex text into triples of tag, length field and value. parseTlv converts bytes to
 * uppercase hex with BlxCharUtil first, so its map keys are uppercase hex tags. Malformed input
 * makes decodingTLV return null and parseTlv return an empty map.
 */
package com.torbezo.blxswipersdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TLVUtil {

    // 解析 BER-TLV 十六进制串：每项 {tag, length, value}，length 为原样的长度域；格式错误返回 null
    public static List<String[]> decodingTLV(String hex) {
        List<String[]> list = new ArrayList<String[]>();
        try {
            int i = 0;
            while (i < hex.length()) {
                int start = i;
                i += 2;
                // When the low five bits of the first byte are all set, the tag continues: each
                // following byte with its high bit set is included, then one final byte. So 9F 02
                // gives tag 9F02, and DF 81 01 gives DF8101.
                if ((Integer.parseInt(hex.substring(start, i), 16) & 0x1F) == 0x1F) {
                    while ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) != 0) {
                        i += 2;
                    }
                    i += 2;
                }
                String tag = hex.substring(start, i);
                int len = Integer.parseInt(hex.substring(i, i + 2), 16);
                int valueStart = i + 2;
                if (len >= 0x80) { // 长格式：后跟 len - 0x80 个长度字节
                    valueStart += (len - 0x80) * 2;
                    // For the length field 81 FF there is one extra length byte, so len becomes
                    // 0xFF = 255 and the stored length is "81FF". A bare 0x80 gives an empty
                    // substring, and its parse throws.
                    len = Integer.parseInt(hex.substring(i + 2, valueStart), 16);
                }
                int end = valueStart + len * 2;
                list.add(new String[]{tag, hex.substring(i, valueStart), hex.substring(valueStart, end)});
                i = end;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return list;
    }

    // tag -> value 的十六进制
    public static Map<String, String> parseTlv(byte[] data) {
        Map<String, String> map = new HashMap<String, String>();
        List<String[]> list = decodingTLV(BlxCharUtil.HexToAscii(data, data.length));
        if (list != null) {
            for (String[] tlv : list) {
                // When a tag appears twice, the last value wins.
                map.put(tlv[0], tlv[2]);
            }
        }
        return map;
    }
}
