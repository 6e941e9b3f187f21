/*
 * Stand-in for the Bluetooth card swiper (a device, not rebuilt). It sits on the far end of a
 * Robolectric shadow BluetoothSocket and answers each BLX ("BLUESYN") and ANF ("AF") packet that
 * TradeCommand sends, in the same dialect and one write per answer, from a simulated terminal and
 * card read from stubs/swiper/swiper.properties (the field data may be changed between trades).
 * It reads the commands from the shadow's output stream sink; its answers go to a stream of its own
 * put in the place of the shadow's input stream, because the shadow feeds a PipedInputStream, which
 * refuses writes once the thread that last read it has ended, and TradeCommand reads each answer
 * on a new thread.
 */
package com.torbezo.blxswipersdk;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SwiperDevice extends InputStream implements Runnable {
    public final Properties data;
    private final PipedInputStream commands;
    private byte[] answers = new byte[0]; // not yet read by TradeCommand
    private byte[] received = new byte[0]; // command bytes not yet handled
    private byte[] pending; // the answer to a card wait, sent at the deadline unless cancelled
    private long deadline;
    private byte[] macData = new byte[0];
    private String macKey;
    private String amount;
    private String dateTime;

    public SwiperDevice(BluetoothSocket socket, Properties data) throws ReflectiveOperationException {
        this.data = data;
        macKey = data.getProperty("term.mackey");
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        commands = shadow.getOutputStreamSink();
        Field input = ShadowBluetoothSocket.class.getDeclaredField("inputStream");
        input.setAccessible(true);
        input.set(shadow, this);
        Thread thread = new Thread(this, "swiper");
        thread.setDaemon(true);
        thread.start();
    }

    public static Properties load() throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream("stubs/swiper/swiper.properties")) {
            data.load(in);
        }
        return data;
    }

    @Override
    public synchronized int available() {
        return answers.length;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        read(b, 0, 1);
        return b[0] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        try {
            while (answers.length == 0) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        int n = Math.min(len, answers.length);
        System.arraycopy(answers, 0, b, off, n);
        answers = Arrays.copyOfRange(answers, n, answers.length);
        return n;
    }

    private synchronized void send(byte[] answer) {
        answers = concat(answers, answer);
        notifyAll();
    }

    @Override
    public void run() {
        try {
            while (true) {
                int n = commands.available();
                if (n > 0) {
                    byte[] b = new byte[n];
                    received = concat(received, Arrays.copyOf(b, commands.read(b)));
                    handle();
                } else if (pending != null && System.currentTimeMillis() >= deadline) {
                    send(pending);
                    pending = null;
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // answers each whole packet; lengths: BLX binary, ANF in BCD as TradeCommand writes them
    private void handle() throws GeneralSecurityException {
        while (received.length >= 9) {
            int size = received[0] == 'A' ? 6 + Integer.parseInt(hex(received, 2, 4))
                    : 9 + ((received[7] & 0xFF) << 8 | received[8] & 0xFF);
            if (received.length < size) {
                return;
            }
            byte[] packet = Arrays.copyOf(received, size);
            received = Arrays.copyOfRange(received, size, received.length);
            if (packet[0] == 'A') {
                anf(packet);
            } else {
                blx(Arrays.copyOfRange(packet, 9, size));
            }
        }
    }

    // c: CLA INS P1 P2 Lc data
    private void blx(byte[] c) throws GeneralSecurityException {
        byte[] d = Arrays.copyOfRange(c, 5, c.length);
        String answer;
        switch (hex(c, 0, 2)) {
            case "7E50": // main key
                answer = "9000";
                break;
            case "7E51": // working keys: PIN, track and MAC key, 20 bytes each
                macKey = hex(d, 40, 56);
                answer = "9000";
                break;
            case "7E52": // card wait: tag 12 gives the seconds in BCD
                if (noCard(Integer.parseInt(TLVUtil.parseTlv(d).get("12")), blxPacket("6E03"))) {
                    return;
                }
                answer = kind().equals("ic") ? "6E04" : kind().equals("fj") ? "6E0A" : "9000";
                break;
            case "7E53": // magstripe data
                answer = kind().equals("icswiped") ? "6E08"
                        : pinCancelled() ? "6E0B9000" : data.getProperty("card.track") + "9000";
                break;
            case "7E54": // MAC: P1 0x10 first, 0x20 middle, 0x30 last packet (low bits and P2: offset), 0 one packet; 0x40 3DES
                int type = c[2] & 0x30;
                macData = concat(type == 0 || type == 0x10 ? new byte[0]
                        : Arrays.copyOf(macData, (c[2] & 0x0F) << 8 | c[3] & 0xFF), d);
                if (type == 0x10 || type == 0x20) {
                    return;
                }
                byte[] mac = mac(bytes(macKey), macData, (c[2] & 0x40) != 0);
                answer = BlxCharUtil.HexToAscii(mac, 8) + "9000";
                break;
            case "7E56": // cancel the card wait
                if (pending == null) {
                    return;
                }
                pending = null;
                answer = "6E07";
                break;
            case "7E10": // terminal info; P2 1: serial (tag 01) and FID (tag 06)
                answer = (c[3] == 0 ? "" : "01" + lv(lv(serial())) + "06" + lv(fid())) + "9000";
                break;
            case "7E41": // consume; P2 0: amount and date time in, PIN entered, card data out; P2 1: online data
                if (c[3] == 0) {
                    amount = hex(d, 0, 6);
                    dateTime = hex(d, 6, 12);
                    answer = pinCancelled() ? "6E0B" : "01" + data.getProperty("card.emv") + "9000";
                } else {
                    answer = data.getProperty("card.arqc")
                            + trade(amount, dateTime.substring(0, 6), dateTime.substring(6)) + "9000";
                }
                break;
            case "800B": // P1 1: serial number (6A88 when term.serial is empty), P1 9: FID
                answer = c[2] == 1 && serial().isEmpty() ? "6A88" : (c[2] == 1 ? lv(serial()) : fid()) + "9000";
                break;
            default:
                answer = "6D00";
        }
        send(blxPacket(answer));
    }

    // packet: "AF", length, 2F, command (2), one byte, parameters as TLV, 03, LRC
    private void anf(byte[] p) {
        String command = hex(p, 5, 7);
        String b7 = hex(p, 7, 8);
        Map<String, String> params = TLVUtil.parseTlv(Arrays.copyOfRange(p, 8, p.length - 2));
        String sw = "9000";
        String out = "";
        if (lrc(p, 2, p.length - 2) != (p[p.length - 1] & 0xFF)) {
            sw = "6A80";
        } else if (command.equals("F101")) { // COS version
            String cos = data.getProperty("term.cos");
            send(cos.equals("ANF") ? anfPacket(command, b7, sw, out) : cos.equals("BLX") ? blxPacket(sw) : bytes("6D00"));
            return;
        } else if (command.equals("D121")) { // card type: tag 02 gives the seconds
            if (noCard(Integer.parseInt(params.get("02"), 16), anfPacket(command, b7, "6E03", out))) {
                return;
            }
            if (kind().equals("icswiped")) {
                sw = "6E08";
            } else {
                out = "0101" + (kind().equals("mc") ? "01" : kind().equals("ic") ? "02" : "03");
            }
        } else if (command.equals("D122")) { // cancel the card wait
            sw = pending == null ? "6985" : sw;
            pending = null;
        } else if (command.equals("F102")) { // terminal info
            out = "06" + lv(serial());
        } else if (pinCancelled() && (command.equals("1C04") || command.equals("1C05"))) {
            sw = "6E0B";
        } else if (command.equals("1C04")) { // magstripe data
            out = "0181" + lv(data.getProperty("card.track"));
        } else if (command.equals("1C05")) { // IC data: tag 01 holds the trade's TLV
            Map<String, String> t = TLVUtil.parseTlv(bytes(params.get("01")));
            out = "0181" + lv(data.getProperty("card.emv") + data.getProperty("card.arqc")
                    + trade(t.get("9F02"), t.get("9A"), t.get("9F21")));
        } else if (command.equals("1E04")) { // working keys: PIN, MAC and track key, 20 bytes each
            macKey = params.get("01").substring(40, 72);
        } else {
            sw = "6D00";
        }
        send(anfPacket(command, b7, sw, out));
    }

    // with no card, the answer waits for the seconds given (at most term.wait) or a cancel
    private boolean noCard(int seconds, byte[] timeOut) {
        if (!kind().equals("none")) {
            return false;
        }
        pending = timeOut;
        deadline = System.currentTimeMillis() + 1000L * Math.min(seconds, Integer.parseInt(data.getProperty("term.wait")));
        return true;
    }

    // ANSI X9.9 DES-CBC MAC over the data zero-padded; 3DES as X9.19 (the last block also under the key's right half)
    public static byte[] mac(byte[] key, byte[] data, boolean tripleDes) throws GeneralSecurityException {
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        byte[] out = des.doFinal(Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8)));
        byte[] mac = Arrays.copyOfRange(out, out.length - 8, out.length);
        if (tripleDes) {
            Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
            ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
            mac = ecb.doFinal(mac);
            ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
            mac = ecb.doFinal(mac);
        }
        return mac;
    }

    private String kind() {
        return data.getProperty("card.kind");
    }

    private boolean pinCancelled() {
        return data.getProperty("card.pin").equals("cancel");
    }

    private String serial() {
        byte[] b = data.getProperty("term.serial").getBytes();
        return BlxCharUtil.HexToAscii(b, b.length);
    }

    private String fid() {
        return "9F1E" + lv(data.getProperty("term.fid"));
    }

    private static String trade(String amount, String date, String time) {
        return "9F0206" + amount + "9A03" + date + "9F2103" + time;
    }

    private static byte[] blxPacket(String payload) {
        return bytes("424C554553594E" + String.format("%04X", payload.length() / 2) + payload);
    }

    // the length is binary here, as TradeCommand reads it
    private static byte[] anfPacket(String command, String b7, String sw, String data) {
        String body = "2F" + command + b7 + sw + data;
        String s = String.format("%04X", body.length() / 2) + body;
        byte[] b = bytes(s);
        return bytes("4146" + s + String.format("03%02X", lrc(b, 0, b.length)));
    }

    private static String lv(String hex) {
        return String.format("%02X", hex.length() / 2) + hex;
    }

    private static int lrc(byte[] b, int from, int to) {
        int x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x & 0xFF;
    }

    private static String hex(byte[] b, int from, int to) {
        return BlxCharUtil.HexToAscii(Arrays.copyOfRange(b, from, to), to - from);
    }

    private static byte[] bytes(String hex) {
        byte[] b = BlxCharUtil.String2Hex(hex);
        return Arrays.copyOf(b, b.length - 1);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
