package standin;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the water-quality instrument (a device, not rebuilt here). It speaks the serial
 * protocol the app expects over the pipes of a Robolectric BluetoothSocket, answering each command
 * from its own state, which the commands change. Commands end in "\r"; replies are lines ending
 * "\r\n", most followed by a bare ">" prompt. See README.md.
 */
public class Instrument {
    /** One parameter: its header-form name, the sensor that measures it and a live value. */
    public static class Param {
        final String name, sn, sensor;
        final boolean calibratable;
        boolean fitted = true;                 // false: its sensor is not connected
        final double base, swing, min, max;

        public Param(String name, String sn, String sensor, boolean calibratable,
                     double base, double swing, double min, double max) {
            this.name = name; this.sn = sn; this.sensor = sensor; this.calibratable = calibratable;
            this.base = base; this.swing = swing; this.min = min; this.max = max;
        }
    }

    public String model = "Manta2", version = "V6.98", serial = "M2-10042";
    public boolean hasCirculator = true, clockRunning = true;
    /** Out of range: a connection to it fails. */
    public volatile boolean outOfRange;
    /** Slow: a connection waits in connect until the test runs answer. */
    public volatile boolean slow;
    public volatile Runnable answer;
    /** The next this many commands are broken by line noise into two unreadable pieces. */
    public volatile int noisyCommands;
    public final List<Param> params = new ArrayList<>();
    public final List<String> visible = new ArrayList<>();
    List<String> pendingVisible;               // "p -del -all" and "p -add" edit this; wconfig applies it
    public final Map<String, List<String>> files = new LinkedHashMap<>();
    public final List<String> received = new ArrayList<>();   // every command, in order

    boolean scrolling, circulator, echo = true, logging;   // echo: log rows also go to the app
    int scrollSeconds = 2, logInterval = 15;
    boolean logSeconds;
    String logFile = "LOG1.CSV";
    String bp = "760", pendingBp;
    long clockOffset, nextData, nextLog, started = System.currentTimeMillis();
    Cal cal;                                   // calibration under way, or null
    private volatile Session session;

    /** A calibration conversation: step 1 asks for the standard's value, step 2 confirms it. */
    class Cal {
        final Param p;
        int step = 1;
        String value;
        Cal(Param p) { this.p = p; }
    }

    public Instrument() {
        params.add(new Param("Temp_Deg_C", "T1001", "Temp", true, 21.5, 0.4, -5, 50));
        params.add(new Param("SpCond_uS_cm", "C2002", "Cond", true, 512, 6, 0, 100000));
        params.add(new Param("pH_units", "P3003", "pH", true, 7.2, 0.05, 0, 14));
        params.add(new Param("LDO_mg_l", "D4004", "LDO", true, 8.4, 0.1, 0, 50));
        params.add(new Param("Depth_m", "Z5005", "Depth", false, 1.25, 0.02, 0, 200));
        params.add(new Param("BP_mmHg", "B6006", "Baro", false, 760, 0.5, 300, 900));
        params.add(new Param("Turb_NTU", "U7007", "Turb", true, 3.1, 0.2, 0, 4000));
        params.get(6).fitted = false;
        for (int i = 0; i < 5; i++) visible.add(params.get(i).name);
        List<String> log = new ArrayList<>();
        log.add(csvHeader());
        for (int i = 0; i < 3; i++) {
            List<String> v = new ArrayList<>();
            for (String name : visible) v.add(fmt(param(name).base + 0.01 * i));
            log.add("12/01/26,10:" + (i * 15 + 10) + ":00," + String.join(",", v));
        }
        files.put(logFile, log);
        List<String> calLog = new ArrayList<>();
        calLog.add("\"Date\",\"Time\",\"Parameter\",\"Standard\",\"Result\"");
        calLog.add("11/02/26,09:14:05,pH_units,7.00,Done");
        calLog.add("11/02/26,09:20:41,SpCond_uS_cm,1413,Done");
        files.put("CAL.LOG", calLog);
    }

    /** Serves one connection: called by the Bluetooth shadow for each socket the app creates. */
    public void attach(BluetoothSocket socket, InputStream fromApp, OutputStream toApp) {
        Session s = new Session(socket, fromApp, toApp);
        session = s;
        Thread t = new Thread(s, "instrument " + serial);
        t.setDaemon(true);
        t.start();
    }

    /** Ends the current connection from the instrument's side: it stops answering. */
    public void goSilent() {
        Session s = session;
        if (s != null) s.silent = true;
    }

    public synchronized List<String> commands() {
        return new ArrayList<>(received);
    }

    class Session implements Runnable {
        final BluetoothSocket socket;
        final InputStream in;
        final OutputStream out;
        volatile boolean silent;
        boolean appGone;                      // the app has closed or stopped reading: replies are lost

        Session(BluetoothSocket socket, InputStream in, OutputStream out) {
            this.socket = socket; this.in = in; this.out = out;
        }

        public void run() {
            StringBuilder cmd = new StringBuilder();
            try {
                while (!socket.isConnected()) Thread.sleep(5);
                scrolling = false;
                cal = null;
                while (socket.isConnected() && !silent) {
                    readCommands(cmd);
                    tick();
                    Thread.sleep(5);
                }
                appGone = true;
                if (!silent) readCommands(cmd);    // what the app wrote just before closing
            } catch (IOException | InterruptedException e) {
                // the app closed the connection
            }
        }

        /** Reads and answers the commands waiting. A reply the app no longer reads is lost, as on a
         *  real link, and the reading goes on. */
        void readCommands(StringBuilder cmd) throws IOException {
            while (in.available() > 0) {
                int c = in.read();
                if (c == '\r' || c == '\n') {
                    String text;
                    synchronized (Instrument.this) {
                        received.add(cmd.toString());
                        if (noisyCommands > 0) {
                            noisyCommands--;
                            text = line("?!") + line("?!");
                        } else {
                            text = answer(cmd.toString().trim());
                        }
                    }
                    cmd.setLength(0);
                    send(text);
                } else {
                    cmd.append((char) c);
                }
            }
        }

        void send(String text) {
            if (text.isEmpty() || appGone) return;
            try {
                out.write(text.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                appGone = true;
            }
        }

        void tick() {
            long now = System.currentTimeMillis();
            String row = null;
            synchronized (Instrument.this) {
                if (logging && now >= nextLog) {
                    row = clock("MM/dd/yy") + "," + clock("HH:mm:ss") + "," + values(now);
                    files.computeIfAbsent(logFile, k -> new ArrayList<>(List.of(csvHeader()))).add(row);
                    nextLog = now + logInterval * (logSeconds ? 1000L : 60000L);
                }
            }
            if (row != null && echo) send(line(row));
            if (now < nextData) return;
            if (cal != null) {
                nextData = now + 1000;
                send("#DATA: " + clock("MM/dd/yy") + "," + clock("HH:mm:ss") + ",0,"
                        + fmt(value(cal.p, now)) + "\r\n");
            } else if (scrolling) {
                nextData = now + scrollSeconds * 1000L;
                send("#DATA:" + data(now) + "\r\n");
            }
        }
    }

    private static String line(String s) {
        return s + "\r\n";
    }

    private static final String PROMPT = ">";

    /** The whole reply to one command. */
    String answer(String c) {
        if (cal != null) return calAnswer(c);
        String[] w = c.split("\\s+");
        switch (w[0]) {
            case "":
            case "exit":
            case "wipe":
                return PROMPT;
            case "scr":
                if (c.equals("scr -off")) {
                    scrolling = false;
                    return line("Scroll off") + PROMPT;
                }
                if (w.length == 4 && w[1].equals("-on") && w[2].equals("-t") && isInt(w[3])) {
                    scrollSeconds = Math.max(1, Integer.parseInt(w[3]));
                    scrolling = true;
                    nextData = System.currentTimeMillis() + scrollSeconds * 1000L;
                    return "";                  // no prompt: the instrument is scrolling now
                }
                break;
            case "log":
                return logAnswer(c, w);
            case "gui":
                if (c.equals("gui -on")) return line("Gui mode on") + PROMPT;
                if (c.equals("gui -off")) return PROMPT;
                break;
            case "hdr":
                return line("Eureka " + model + "," + version + "," + serial)
                        + line(String.join(",", visible)) + PROMPT;
            case "p":
                return paramAnswer(c, w);
            case "P":
                StringBuilder sb = new StringBuilder();
                for (String v : visible) sb.append(line(v));
                return sb + PROMPT;
            case "SI":
                StringBuilder si = new StringBuilder(line("Sensor Info"));
                int port = 1;
                for (Param p : params) {
                    if (!p.fitted) continue;
                    si.append(line(p.sensor + "," + p.sn + ",01/15/25,06/30/26,SRF" + (600 + port)
                            + "," + port + ",1." + port));
                    port++;
                }
                return si + PROMPT;
            case "circ":
                if (!hasCirculator) return line("ERR no circulator fitted") + PROMPT;
                if (c.equals("circ -on") || c.equals("circ -off")) {
                    circulator = c.endsWith("-on");
                    return line("OK") + PROMPT;
                }
                break;
            case "wconfig":
                if (pendingBp != null) bp = pendingBp;
                pendingBp = null;
                if (pendingVisible != null) {
                    visible.clear();
                    visible.addAll(pendingVisible);
                    pendingVisible = null;
                }
                return line("OK") + PROMPT;
            case "DIR":
                StringBuilder dir = new StringBuilder();
                for (Map.Entry<String, List<String>> f : files.entrySet())
                    dir.append(line(f.getKey() + "," + size(f.getValue())));
                return dir + line("*");
            case "gf":
                List<String> f = w.length == 2 ? files.get(w[1]) : null;
                if (f == null) return line("#ERROR: file not found") + PROMPT;
                StringBuilder gf = new StringBuilder();
                for (String l : f) gf.append(line(l));
                return gf + line("*");
            case "delete":
                if (w.length == 2 && files.remove(w[1]) != null)
                    return line(w[1] + " successfully deleted") + PROMPT;
                return line((w.length == 2 ? w[1] : "") + " not found") + PROMPT;
            case "date":
            case "time":
                if (!clockRunning) return line("#ERROR: real-time clock stopped") + PROMPT;
                if (w[0].equals("time")) return timeAnswer(w);
                if (w.length == 1) return line(clock("MM/dd/yy")) + PROMPT;
                if (w.length == 4 && isInt(w[1]) && isInt(w[2]) && isInt(w[3])) {
                    setClock(Calendar.YEAR, Integer.parseInt(w[1]), Calendar.MONTH,
                            Integer.parseInt(w[2]) - 1, Calendar.DAY_OF_MONTH, Integer.parseInt(w[3]));
                    return PROMPT;
                }
                break;
            case "bp":
                logging = false;                          // the barometric calibration begins with bp
                if (c.equals("bp") || c.equals("bp bp")) return line("bp=" + bp) + PROMPT;
                if (w.length == 2 && isNumber(w[1])) {
                    pendingBp = w[1];
                    return line("bp set to " + w[1] + " mmHg") + PROMPT;
                }
                break;
            case "cal":
                Param p = w.length == 2 ? param(w[1]) : null;
                if (p == null || !p.calibratable || !p.fitted) return line("#ERROR: cannot calibrate " + c.substring(3).trim()) + PROMPT;
                cal = new Cal(p);
                logging = false;                          // a calibration stops logging
                nextData = System.currentTimeMillis() + 1000;
                return calStep();
        }
        return line("?!");
    }

    private String timeAnswer(String[] w) {
        if (w.length == 1) return line(clock("HH:mm:ss")) + PROMPT;
        if (w.length == 4 && isInt(w[1]) && isInt(w[2]) && isInt(w[3])) {
            setClock(Calendar.HOUR_OF_DAY, Integer.parseInt(w[1]), Calendar.MINUTE,
                    Integer.parseInt(w[2]), Calendar.SECOND, Integer.parseInt(w[3]));
            return PROMPT;
        }
        return line("?!");
    }

    private String logAnswer(String c, String[] w) {
        if (c.equals("log") || c.equals("log -on") || c.equals("log -off")) {
            if (!c.equals("log")) {
                logging = c.endsWith("-on");
                nextLog = System.currentTimeMillis();
            }
            return line("logging " + (logging ? "on" : "off") + ", file: \"" + logFile + "\", interval: "
                    + logInterval + (logSeconds ? " sec" : " min")) + PROMPT;
        }
        if (c.equals("log -echooff")) {
            echo = false;
            return line("Log echo off") + PROMPT;
        }
        if (w.length >= 5 && w[1].equals("-i") && isInt(w[2]) && w[3].equals("-f")
                && (w.length == 5 || (w.length == 6 && (w[5].equals("-sec") || w[5].equals("-min"))))) {
            logInterval = Integer.parseInt(w[2]);
            logSeconds = w.length == 6 && w[5].equals("-sec");
            logFile = w[4].toUpperCase(Locale.US);
            return PROMPT;
        }
        return line("?!");
    }

    private String paramAnswer(String c, String[] w) {
        if (c.equals("p -l")) {
            StringBuilder sb = new StringBuilder();
            for (Param p : params)
                sb.append(line(p.name + "," + p.sn + "," + p.sensor + "," + (p.calibratable ? "C" : "N")));
            return sb + PROMPT;
        }
        if (c.equals("p -del -all")) {
            pendingVisible = new ArrayList<>();
            return PROMPT;
        }
        if (w.length == 3 && w[1].equals("-add")) {
            Param p = param(w[2]);
            if (p == null) return line("#ERROR: unknown parameter " + w[2]) + PROMPT;
            if (!p.fitted) return line("#ERROR: no " + p.sensor + " sensor fitted") + PROMPT;
            if (pendingVisible == null) pendingVisible = new ArrayList<>(visible);
            if (!pendingVisible.contains(w[2])) pendingVisible.add(w[2]);
            return PROMPT;
        }
        return line("?!");
    }

    /** Texts and options of the current calibration step. */
    private String calStep() {
        String name = cal.p.name;
        if (cal.step == 1) {
            String options = cal.p.sensor.equals("LDO") ? "BP Help5 OK Cancel" : "VAL Help1 OK Cancel";
            return line("#TEXT1: Calibrating " + name + ", put the sensor in the standard")
                    + line("#TEXT2: " + (cal.p.sensor.equals("LDO") ? "Check the barometric pressure, then press OK"
                                                                   : "Enter the standard's value"))
                    + line("#OPTION: " + options);
        }
        return line("#TEXT1: Standard [" + cal.value + "]")
                + line("#TEXT2: Wait for a steady reading, then press OK")
                + line("#OPTION: Help2 OK Cancel");
    }

    private String calAnswer(String c) {
        Param p = cal.p;
        if (c.equals("exit")) {
            cal = null;
            return PROMPT;
        }
        if (c.equals("Cancel")) {
            cal = null;
            return line("Cal " + p.name + " Failed: cancelled") + PROMPT;
        }
        if (cal.step == 1) {
            if (p.sensor.equals("LDO")) {             // its step 1 only confirms the stored pressure
                cal.value = bp;
                cal.step = 2;
                return calStep();
            }
            if (!isNumber(c)) return line("?!");
            double v = Double.parseDouble(c);
            if (v < p.min || v > p.max) {
                cal = null;
                return line("Cal " + p.name + " Failed: " + c + " is out of range") + PROMPT;
            }
            cal.value = c;
            cal.step = 2;
            return calStep();
        }
        cal = null;
        List<String> log = files.computeIfAbsent("CAL.LOG", k -> new ArrayList<>());
        log.add(clock("MM/dd/yy") + "," + clock("HH:mm:ss") + "," + p.name + "," + c + ",Done");
        return line("Cal " + p.name + " Done") + PROMPT;
    }

    Param param(String name) {
        for (Param p : params) if (p.name.equals(name)) return p;
        return null;
    }

    double value(Param p, long now) {
        if (p.name.equals("BP_mmHg")) return Double.parseDouble(bp);
        double t = (now - started) / 1000.0;
        return p.base + p.swing * Math.sin(t / 7.0 + p.sn.hashCode() % 5);
    }

    /** Values of the visible parameters with the circulator inserted at index 2. */
    String data(long now) {
        List<String> v = readings(now);
        v.add(Math.min(2, v.size()), circulator ? "1.0" : "0.0");
        return String.join(",", v);
    }

    String values(long now) {
        return String.join(",", readings(now));
    }

    List<String> readings(long now) {
        List<String> v = new ArrayList<>();
        for (String name : visible) v.add(fmt(value(param(name), now)));
        return v;
    }

    String csvHeader() {
        return "Date_MMDDYY,Time_HHMMSS," + String.join(",", visible);
    }

    static String fmt(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    static int size(List<String> lines) {
        int n = 0;
        for (String l : lines) n += l.length() + 2;
        return n;
    }

    String clock(String pattern) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern, Locale.US);
        return f.format(new java.util.Date(System.currentTimeMillis() + clockOffset));
    }

    void setClock(int f1, int v1, int f2, int v2, int f3, int v3) {
        Calendar cal = Calendar.getInstance();
        long now = System.currentTimeMillis();
        cal.setTimeInMillis(now + clockOffset);
        cal.set(f1, v1);
        cal.set(f2, v2);
        cal.set(f3, v3);
        clockOffset = cal.getTimeInMillis() - now;
    }

    static boolean isInt(String s) {
        return s.matches("-?\\d+");
    }

    static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
