/*
 * Runs TradeCommand over a Robolectric Bluetooth RFCOMM socket against a SwiperDevice and prints
 * every callback. SwiperDevice's data properties choose how the device answers: its COS dialect,
 * the card kind and whether the PIN is entered. The test makes one pass for each of NONE, ANF and
 * BLX, creating a fresh TradeCommand each time and setting the properties before each command.
 * Callbacks is a proxy listener that prints each callback and queues it with the thread it ran on,
 * and after every command the test blocks in await until an expected callback arrives. A NONE pass
 * only checks the version; a BLX pass adds the main key, the terminal number, the fj card and the
 * two MAC runs.
 */
package com.torbezo.blxswipersdk;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs TradeCommand against the swiper stand-in (stubs/swiper) over a Bluetooth socket, in the BLX and the
 * ANF dialect where a command has both, printing every callback. Run: mvn -B -q test -Dtest=SwiperExample
 */
@RunWith(RobolectricTestRunner.class)
public class SwiperExample {
    static final String KEY = "0123456789ABCDEFFEDCBA987654321001234567";
    static final String MONEY = "000000001250";
    static final String TIME = "261217093000";
    static final String MAC_DATA = "0200702406C020C09A1116622202100112233445500000000000001250";

    /** A listener that prints each callback and queues it as "name args" (numbers in hex) with its thread. */
    public static class Callbacks {
        /**
         * Each entry is {printed line, thread the callback ran on}.
         */
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        final BlxTradeCommandListener listener = (BlxTradeCommandListener) Proxy.newProxyInstance(
                SwiperExample.class.getClassLoader(), new Class<?>[]{BlxTradeCommandListener.class}, (proxy, method, args) -> {
                    StringBuilder line = new StringBuilder(method.getName());
                    for (Object a : args) {
                        // Byte arrays are printed through BlxCharUtil.HexToAscii and integers in
                        // hex. A map is copied into a TreeMap so its keys print in sorted order,
                        // and anything else prints through toString.
                        line.append(' ').append(a instanceof byte[] ? BlxCharUtil.HexToAscii((byte[]) a, ((byte[]) a).length)
                                : a instanceof Integer ? Integer.toHexString((Integer) a)
                                : a instanceof Map ? new TreeMap<>((Map<?, ?>) a) : a);
                    }
                    System.out.println("    " + line);
                    queue.add(new Object[]{line.toString(), Thread.currentThread()});
                    return null;
                });

        /**
         * Takes callbacks off the queue up to the first with one of the names and returns it, once its thread has
         * ended: TradeCommand still sets its state after a callback.
         */
        public String await(String... names) throws InterruptedException {
            // Each poll waits up to 10 seconds; callbacks with other names are taken off the queue
            // and discarded, and a timeout ends the loop and throws.
            for (Object[] call; (call = queue.poll(10, TimeUnit.SECONDS)) != null; ) {
                for (String name : names) {
                    // Adding a space to both sides matches whole names only: "onDidResponse"
                    // matches "onDidResponse 0" but not "onDidResponseAnf 0".
                    if ((call[0] + " ").startsWith(name + " ")) {
                        // A callback that ran on the test thread itself is not joined, since
                        // joining the current thread would only wait out the 2000 ms.
                        if (call[1] != Thread.currentThread()) {
                            ((Thread) call[1]).join(2000);
                        }
                        return (String) call[0];
                    }
                }
            }
            throw new AssertionError("no callback " + Arrays.toString(names));
        }
    }

    @Test
    public void run() throws Exception {
        BluetoothSocket socket = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice("00:15:83:3A:5C:01")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        SwiperDevice device = new SwiperDevice(socket, SwiperDevice.load());
        Callbacks log = new Callbacks();
        for (String cos : new String[]{"NONE", "ANF", "BLX"}) {
            boolean blx = cos.equals("BLX");
            // Set before the version check so the device answers this pass in the chosen dialect.
            device.data.setProperty("term.cos", cos);
            TradeCommand trade = new TradeCommand(socket);
            trade.setListener(log.listener);
            System.out.println("COS version check, the device speaks " + cos);
            trade.checkCosVersion();
            log.await("onDidGetCosVersion");
            // With NONE the test stops after the version check and goes on to the next dialect.
            if (cos.equals("NONE")) {
                continue;
            }
            if (blx) {
                System.out.println("import main key");
                trade.ImportMainKey(KEY);
                log.await("onDidResponse");
            }
            System.out.println("import working keys (" + cos + ")");
            trade.ImportWorkingKeyChiper(KEY, KEY, KEY);
            // Both names are accepted because the reply's callback depends on the dialect.
            log.await("onDidResponse", "onDidResponseAnf");
            System.out.println("device info (" + cos + ")");
            trade.getDeviceInfo();
            log.await("onDidGetDeviceInfo", "onDidGetDeviceInfoAnf");
            if (blx) {
                System.out.println("terminal number");
                trade.getTermNo();
                log.await("onDidGetSerialNumber");
            }
            for (String card : blx ? new String[]{"mc", "ic", "fj", "icswiped", "ic cancel", "none"}
                    : new String[]{"mc", "ic", "icswiped", "ic cancel", "none"}) {
                System.out.println("trade (" + cos + ") of " + MONEY + ", card " + card + " (PIN "
                        + (card.endsWith("cancel") ? "cancelled)" : "entered)"));
                // "ic cancel" splits into card kind "ic" with PIN "cancel"; "mc" gives kind "mc"
                // with PIN "enter".
                device.data.setProperty("card.kind", card.split(" ")[0]);
                device.data.setProperty("card.pin", card.endsWith("cancel") ? "cancel" : "enter");
                trade.startTrade(MONEY, TIME, true, false);
                // A trade ends at whichever of the four callbacks comes first.
                log.await("onDidSwiper", "onDidTradeAnf", "onDidResponse", "onDidTradeResponseAnf");
            }
            System.out.println("cancel a trade (" + cos + ")");
            trade.startTrade(MONEY, TIME, true, false);
            // cancelSwiper is called right after the trade starts, and its return value is printed
            // before the cancel callback is awaited.
            System.out.println("    cancelSwiper " + trade.cancelSwiper());
            log.await("onDidCanelSwiper");
            if (blx) {
                System.out.println("MAC over one packet (DES)");
                trade.Cal8583Mac(MAC_DATA, (short) MAC_DATA.length(), true);
                log.await("onDidGetMac");
                // Ten copies of MAC_DATA; data.length() / 2 in the label is the byte count, since
                // each byte takes two hex characters.
                String data = MAC_DATA.repeat(10);
                System.out.println("MAC over " + data.length() / 2 + " bytes in two packets (3DES)");
                trade.Cal8583Mac(data, (short) data.length(), false);
                log.await("onDidGetMac");
            }
        }
    }
}
