/*
 * Android activity that finds a device by Bluetooth discovery, or spots a USB-serial adapter,
 * opens a connection and shows the device's scrolling data rows in a list of several columns.
 * Bytes that reach the handler theh are cut into lines and passed to processLine, a state machine
 * keyed by comm_state. It runs an init sequence of commands, then parses data rows, and hands
 * whole ranges of states to helper objects. Most device features first stop scrolling and log echo
 * through turnSpamOff, then run their start code. Snapshots append CSV rows with a note and a
 * recent GPS fix, and a 10 s timer closes silent connections and rescans.
 */
package com.galnerix.manta2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainIntf
    extends AppCompatActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, LocationGetter.OnGotLocationListener,
    View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener, PopupMenu.OnMenuItemClickListener
{
    /**
     * Number of recent data rows kept in lines. Row 0 is the newest, and the list shows up to this
     * many rows side by side as value columns.
     */
    public static final int MAX_HISTORY = 3;
    public static final String TAG = "MantaMainIntf";
    /**
     * Created in onCreate on the UI thread's looper. Connection status, reads, watchdog ticks and
     * location updates are all handled or posted here, so processLine and every UI update run on
     * that one thread.
     */
    public Handler theh;

    /**
     * Action queued by turnSpamOff. processLine runs it once the echo-off confirmation arrives in
     * EXPECT_LOGECHOOFF, and clears it before running so it cannot run twice.
     */
    private Runnable run_on_logechoff = null;
    /**
     * Set by the scan and cancel buttons so that the end of discovery shows the list even when
     * exactly one paired device was found. Cleared after each discovery finishes.
     */
    private boolean just_scan_mode = false;     // Manual device selection after scan
    
    // Defines for UI switching magic
    private int V_SCANNING = 1;
    /**
     * Panel codes for setVisibilities. Any other value, such as 0, hides every panel. The last
     * code used is kept so that a configuration change can restore it.
     */
    private int V_CENTER_CONTAINER = 2;
    private int V_RESULTS = 3;
    private int V_BT_IS_OFF = 4;
    private int V_NO_MANTAS = 5;
    private int V_USB = 6;
    
    private boolean have_all_permissions = false;       // Updated in onCreate() and onRequestPermissionsResult();

    // UI Class members
    private Button scan_btn, snapshot_btn, bt_settings, review, more, cancel_scan_btn, by_mac;
    private LinearLayout bt_is_off, scanning, results_container, no_mantas, center_container;
    private SeekBar font_size;
    private TextView results_no_mantas;
    private ListView results;
    private ListView center_list;
    private TextView status;
    private TextView ver;
    private TextView coords;
    private Button change_scan_filter;
    private TextView disp_scan_filter;
    private Button usb_connect;
    private LinearLayout usb_container;
    /**
     * One receiver takes the found-device, discovery-finished and adapter-state broadcasts.
     * registerBroadcasts adds it and unregisterBroadcasts removes it, so the two calls must stay
     * paired across onResume and onPause.
     */
    private ScanReceiver scan_receiver = new ScanReceiver();
    /**
     * Display rows (name and pairing status) for the results list. They are built in the same
     * order as candidate_devices, so a clicked position indexes both lists.
     */
    private ArrayAdapter<String> detectedDevices;
    
    // Request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;

    // Bluetooth defs
    private BluetoothAdapter adapter = null;
    private boolean can_do_bt = false;
    public BluetoothCommunication bt = null;
    /**
     * checkStartBT opens a new connection only while this is null, so stopConnection must run
     * before a different device can be picked.
     */
    private Thread btThread = null;
    private BroadcastReceiver usb_permission_receiver;
    private boolean connected = false;
    /**
     * True once sendInitCommands has run for the current connection. checkStartBT and
     * stopConnection reset it, and displayState reads it to keep the logging status across a
     * rotation.
     */
    private boolean init_cmds_sent = false;
    
    // Communication defs
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Handler message codes. MESSAGE_READ carries a byte array in obj with its valid length in
     * arg1, and MESSAGE_STATE_CHANGE carries the new state in arg1.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_ALERT = 5;
    /**
     * Lets one '?!' reply pass before a resend. Any other line that reaches the state switch in
     * processLine sets it back to true.
     */
    private boolean firstError = true;
    /**
     * Text received but not yet cut into complete lines. tryEatReceiveBuffer consumes from the
     * front and leaves any partial tail for the next read.
     */
    private String receiveBuffer = new String();
    private String displayBuffer = new String();
    /**
     * Current parser state, one of the EXPECT_ constants. sendCommand sets it when given a
     * positive state, and processLine routes each line by its value. It also indexes state_names
     * in the error dialog, so a new state needs an entry there.
     */
    public int comm_state = 0;
    
    /**
     * States 7 to 10 fall in the files helper range, so processLine's own switch handles only the
     * others. Lines that arrive in EXPECT_START match no case and are dropped.
     */
    public final static int EXPECT_START = 0;
    public final static int EXPECT_GUI_ON = 1;
    public final static int EXPECT_MANTA_STRING = 2;
    public final static int EXPECT_HDR = 3;
    public final static int EXPECT_DATA = 4;
    public final static int EXPECT_LOG_STATUS = 5;
    public final static int EXPECT_CIRC_FEEDBACK = 6;
    public final static int EXPECT_DIR = 7;
    public final static int EXPECT_DELETE_STATUS = 8;
    public final static int EXPECT_FILE = 10;
    public final static int EXPECT_SENSORS_1 = 11;
    public final static int EXPECT_SENSORS_2 = 12;
    /**
     * The exact command text, with its trailing carriage return, kept so a '?!' reply can resend
     * it unchanged.
     */
    private String last_sent_cmd;
    /**
     * Time in ms of the last read or of the last change to connecting or connected. The watchdog
     * compares it with MAX_BT_TIMEOUT.
     */
    private long last_comms = 0;
    /**
     * Time in ms of the last full pause. While it is still 0, the first resume is always more than
     * MAX_RECONNECT_TIMEOUT later, so it scans instead of reconnecting.
     */
    private long last_pause = 0;
    /**
     * Paired entries in candidate_devices for the current scan. startScan resets it, and only new
     * entries are counted.
     */
    int paired_device_count = 0;
    
    // Activity request codes
    public final static int SENSORS_ACTIVITY_ID = 2014;
    
    // Location from GPS
    public static final int MAX_LOCATION_AGE = 5 * 60;                 // In seconds
    /**
     * Delay between location requests, 150 s, given in seconds and multiplied by 1000 for
     * postDelayed. Fixes older than MAX_LOCATION_AGE (300 s) are left out of snapshots and disable
     * saving a location.
     */
    public static final int MAX_LOCATION_INTERVAL = 2 * 60 + 30;       // In seconds
    private double last_altitude = 0;
    /**
     * The starting value of 1000 lies outside any real latitude or longitude. It stays until
     * onGotLocation receives a fix.
     */
    private double last_latitude = 1000;
    private double last_longitude = 1000;
    /**
     * Fix time in ms taken from the location. At 0 every age check fails, so snapshots write zero
     * coordinates until a fix arrives.
     */
    private long last_timestamp = 0;
    private LocationGetter lg = new LocationGetter();

    // Keep things moving along.
    public static final int MAX_BT_TIMEOUT = 2 * 60 * 1000;         // While connected
    /**
     * Watchdog limits in ms. 120 s of silence closes a live connection, and a resume more than 60
     * s after the last pause forgets the picked device.
     */
    public static final int MAX_RECONNECT_TIMEOUT = 1 * 60 * 1000;  // While trying to reconnect
    /**
     * Set in onCreate when a test marker file exists on external storage. It forces the data
     * panel, fills in fake headers and rows, and counts as connected for snapshots and menus.
     */
    private static boolean TORPTEST = false;
    
    /**
     * Started in onCreate and cancelled in onDestroy. Each tick only posts WatchBTUi to theh, so
     * the check itself runs on the UI thread.
     */
    private Timer watch_bt_timer;
    private WatchBTTimer watch_bt_task = new WatchBTTimer();

    /**
     * Last connection state from MESSAGE_STATE_CHANGE. displayState and enableSnapshots read it.
     */
    int last_seen_state = 0;
    /**
     * String resource for the current state. onResume treats a value of bt_connected as its test
     * for a live connection.
     */
    int stateStrIdx = R.string.bt_none;

    /**
     * True once a device has been picked in this session. While it holds, and the pause lasted no
     * more than 60 s, onResume reconnects instead of scanning.
     */
    boolean picked_device_this_session = false;
    /**
     * USB adapter found by startScan. When one is present, startScan returns before Bluetooth
     * discovery begins.
     */
    public UsbDevice picked_usb_device = null;
    /**
     * Address used for the connection in checkStartBT. It is set from a scan entry, the automatic
     * pick or the MAC dialog, and cleared on every scan and connection error.
     */
    public String picked_device = null;
    public String picked_device_name = null;

    /**
     * Serial number parsed from the version reply. Snapshot file names and the review screen are
     * keyed by it, and it stays 'unknown' until that reply arrives.
     */
    public String picked_device_sn = "unknown";

    public String picked_device_version = "unknown";
    /**
     * Parsed from the version reply. Calibration warns when the major number is below 6, which
     * includes the 0 left when parsing fails.
     */
    public int picked_device_ver_major = 0;
    public int picked_device_ver_minor = 0;
    /**
     * Full scan entries of the form 'name\naddress\n[status]', unique within one scan. onItemClick
     * and the automatic pick split them on newlines.
     */
    private ArrayList<String> candidate_devices = new ArrayList<String>();

    /**
     * Helpers that each own one range of comm_state values. processLine forwards lines in that
     * range to their handleMessage, and most of their start methods run only after turnSpamOff
     * completes.
     */
    public Calibrate cal = new Calibrate(this);
    public CalBP calbp = new CalBP(this);
    public Scroll scroll = new Scroll(this);
    public Files files = new Files(this);
    public LogSetup logsetup = new LogSetup(this);
    public SnapshotName snapshotname = new SnapshotName(this);
    public SetupDateTime setupdt = new SetupDateTime(this);
    public CalLog callog = new CalLog(this);
    public SensorsBackend sp = new SensorsBackend(this);
    
    // Center list support
    private FancyListAdapter center_list_adapter = null;
    private List<HashMap<String, String>> center_list_data = null;
    /**
     * Keys and view ids are matched by position: each row map fills hdr1, data, data1, data2 and
     * hdr2 into the five views of the row layout.
     */
    private String[] center_list_from = new String[] { "hdr1", "data", "data1", "data2", "hdr2" };
    private int[] center_list_to = new int[] { R.id.hdr1, R.id.data, R.id.data1, R.id.data2, R.id.hdr2};

    // Sensors list
    public ArrayList<String> sensors_list = new ArrayList<String>();
    private ArrayList<String> sensors_list_just_bp = new ArrayList<String>();
    /**
     * sensors_list holds the names from 'p -l' lines whose fourth field is C, plus BP_mmHg, sorted
     * ignoring case. This list keeps every raw line of that reply.
     */
    public ArrayList<String> sensors_list_all = new ArrayList<String>();        // Full "p -l" lines

    // Handling font size changes.
    private int last_visible_control = 0;
    private ScaleGestureDetector pinchDetector = null;
    /**
     * Kept between FONT_SIZE_MIN and FONT_SIZE_MAX. The seek bar shows it as progress
     * font_size_val - 20, so progress runs from 0 to 20.
     */
    private int font_size_val = FONT_SIZE_MIN;
    public static final int FONT_SIZE_MIN = 20;
    public static final int FONT_SIZE_MAX = 40;

    // Scan filter
    private String scan_filter = "";

    // Screen info for adjusting the number of data columns in the fancy list
    private int screenLayout = -1;
    /**
     * Screen size class, orientation and density, read in setupUI. maybeCutFancyList chooses 1 to
     * 3 data columns from the first two.
     */
    private int screenOrientation = -1;
    private int screenDensity = -1;

    // Current headers and the last data lines
    private String[] headers;
    /**
     * The headers split by splitHeadersNicely into name and unit halves, the same length as
     * headers. updateFancyList reads these fields rather than its own argument, so they must match
     * the headers passed to it.
     */
    private String[] headers_left;
    private String[] headers_right;
    /**
     * MAX_HISTORY rows of values, newest first. Rows start null and are cleared whenever a new
     * connection is started.
     */
    private String[][] lines;
    
    // Fake data for test mode
    private final String[] fake_headers = new String[] { "Temp_Deg_C", "cyanide_mg_l", "PH", "Param4_km", "Pink_%", "beer_ug_l" };
    /**
     * Three fake rows for TORPTEST mode, each with six values matching fake_headers.
     */
    private final String[][] fake_data = new String[][] {
            {"1.0", "Short", "2.91", "3.14", "80", "250"},
            {"1.0", "Shorter", "2.92", "3.13", "19", "60"},
            {"2.0", "Shortest", "2.93", "3.12", "1", "120"}
        };
        
    // Menu support
    private PopupMenu mantamenu = null;

    private MenuItem download_logs_menu = null;
    private boolean download_logs_menu_enabled = false;    // Only enable when connected, but use var in case gets reset
    private MenuItem calibrate_menu = null;
    private MenuItem scroll_menu = null;
    private MenuItem snapshot_loc_menu = null;
    private MenuItem log_on_menu = null;
    private MenuItem circ_menu = null;
    private MenuItem wipe_menu = null;
    private MenuItem auto_snapshot_menu = null;
    private MenuItem log_setup_menu = null;
    private MenuItem setupdt_menu = null;
    private MenuItem callog_menu = null;
    private MenuItem view_logs_menu = null;
    private MenuItem manta_version_menu = null;
    private MenuItem sw_ver_menu = null;
    private MenuItem scan_filter_menu = null;
    private MenuItem save_location_menu = null;
    private MenuItem quit_menu = null;

    /**
     * Interval in seconds, loaded by loadConfig and clamped to 1..180 before scrollCommand uses
     * it.
     */
    public int scroll_interval = 2;
    /**
     * Logging status filled in by parseLogStatusLine. A null logging_file_name means no status has
     * been read for this connection, which updateConnectedStatus shows as plain Connected.
     */
    public boolean logging_on = false;
    public String logging_file_name = null;
    public int logging_interval = -1;
    public boolean logging_seconds = false;
    public boolean circulator_on = false;

    /**
     * While true, onPause tears down discovery, location and the connection, and onResume redoes
     * full setup. It is set to false just before the review activity starts, so that trip keeps
     * the connection. onResume and every button click set it back to true.
     */
    public boolean pause = true;
    public boolean restartscrollonresume = true;
    public boolean auto_snapshot = false;
    /**
     * Command queued by sendCommandAfterPrompt. processLine sends it when the next line of any
     * kind arrives, before that line is handled.
     */
    public boolean skip_a_prompt = false;
    public String skip_prompt_cmd = null;
    public int skip_prompt_next_state = 0;

    /**
     * Shown from the gui confirmation until the prompt that ends the log status reply.
     */
    private ProgressDialog init_progress = null;
    private DBHelper dbhelper;

    // State ranges handled by the helper classes
    public final static int CAL_FIRST_STATE = 15;
    /**
     * Inclusive state ranges checked in processLine. The calibration and cal-log ranges are
     * checked before error detection, the others after it.
     */
    public final static int CAL_LAST_STATE = 20;
    public final static int CALBP_FIRST_STATE = 21;
    public final static int CALBP_LAST_STATE = 27;
    public final static int SCROLL_FIRST_STATE = 30;
    public final static int SCROLL_LAST_STATE = 30;
    public final static int FILES_FIRST_STATE = 7;
    public final static int FILES_LAST_STATE = 10;
    public final static int LOGSETUP_FIRST_STATE = 33;
    public final static int LOGSETUP_LAST_STATE = 39;
    public final static int SETUPDT_FIRST_STATE = 40;
    public final static int SETUPDT_LAST_STATE = 44;
    public final static int CALLOG_FIRST_STATE = 45;
    public final static int CALLOG_LAST_STATE = 45;
    public final static int SP_FIRST_STATE = 46;
    public final static int SP_LAST_STATE = 52;

    // Calibrate states
    public final static int EXPECT_CAL_START = 15;
    public final static int EXPECT_CAL_ERROR_END = 16;
    public final static int EXPECT_CAL_TEXT2 = 17;
    public final static int EXPECT_CAL_TOCALBP = 18;
    public final static int EXPECT_CAL_DATA = 19;
    public final static int EXPECT_CAL_END = 20;
    
    // Calbp
    public final static int EXPECT_CALBP_IDLE = 23;
    public final static int EXPECT_CALBP_CHECKBP = 24;
    public final static int EXPECT_CALBP_BP = 25;
    public final static int EXPECT_CALBP_CONFIRM_BP = 26;
    public final static int EXPECT_CALBP_CONFIRM_WCONFIG = 27;

    // Scroll
    public final static int EXPECT_SCR_IDLE = 30;
    public final static int EXPECT_SCROLL_OFF = 31;
    public final static int EXPECT_LOGECHOOFF = 32;

    // Log setup
    public final static int EXPECT_LOGS_STATUS = 33;
    public final static int EXPECT_LOGS_FILES = 34;
    public final static int EXPECT_LOGS_IDLE = 35;
    public final static int EXPECT_LOGS_LOGOFF = 36;	// Log off first for most config changes
    public final static int EXPECT_LOGS_CONFIRM = 37;	// Log on only confirmation
    public final static int EXPECT_LOGS_WCONFIG = 38;
    public final static int EXPECT_LOGS_LOGON = 39;		// Log on only

    // Set date time
    public final static int EXPECT_DT_CUR_DATE = 40;
    public final static int EXPECT_DT_CUR_TIME = 41;
    public final static int EXPECT_DT_IDLE = 42;
    public final static int EXPECT_DT_CONFIRM_DATE = 43;
    public final static int EXPECT_DT_CONFIRM_TIME = 44;

    // Calibration log
    public final static int EXPECT_CALLOG = 45;

    // Communicate with sensors activity
    public final static int EXPECT_SP_SI_1 = 46;
    public final static int EXPECT_SP_SI_2 = 47;
    public final static int EXPECT_SP_P = 48;
    public final static int EXPECT_SP_IDLE = 49;
    public final static int EXPECT_SP_DELALL = 50;
    public final static int EXPECT_SP_ADDED = 51;
    public final static int EXPECT_SP_CONFIRM_WCONFIG = 52;
    
    public final static int REQUEST_SELECT_DEV = 51;

    // Method used to make the BT connection (secure vs. insecure vs. reflection)
    public final static int METHOD_SECURE = 1;
    public final static int METHOD_INSECURE = 2;
    public final static int METHOD_REFLECTION = 3;

    /**
     * Action for the USB permission receiver registered in onCreate.
     */
    private static final String ACTION_USB_PERMISSION = "com.galnerix.manta2.USB_PERMISSION";

    // State names for error messages
    public static String state_names[] = {
        "EXPECT_START",
        "EXPECT_GUI_ON",
        "EXPECT_MANTA_STRING",
        "EXPECT_HDR",
        "EXPECT_DATA",
        "EXPECT_LOG_STATUS",
        "EXPECT_CIRC_FEEDBACK",
        "EXPECT_DIR",
        "EXPECT_DELETE_STATUS",
        "",
        "EXPECT_FILE",
        "EXPECT_SENSORS_1",
        "EXPECT_SENSORS_2",
        "",
        "",
        "EXPECT_CAL_START",
        "EXPECT_CAL_ERROR_END",
        "EXPECT_CAL_TEXT2",
        "EXPECT_CAL_TOCALBP",
        "EXPECT_CAL_DATA",
        "EXPECT_CAL_END",
        "",
        "",
        "EXPECT_CALBP_IDLE",
        "EXPECT_CALBP_CHECKBP",
        "EXPECT_CALBP_BP",
        "EXPECT_CALBP_CONFIRM_BP",
        "EXPECT_CALBP_CONFIRM_WCONFIG",
        "",
        "",
        "EXPECT_SCR_IDLE",
        "EXPECT_SCROLL_OFF",
        "EXPECT_LOGECHOOFF",
        "EXPECT_LOGS_STATUS",
        "EXPECT_LOGS_FILES",
        "EXPECT_LOGS_IDLE",
        "EXPECT_LOGS_LOGOFF",
        "EXPECT_LOGS_CONFIRM",
        "EXPECT_LOGS_WCONFIG",
        "EXPECT_LOGS_LOGON",
        "EXPECT_DT_CUR_DATE",
        "EXPECT_DT_CUR_TIME",
        "EXPECT_DT_IDLE",
        "EXPECT_DT_CONFIRM_DATE",
        "EXPECT_DT_CONFIRM_TIME",
        "EXPECT_CALLOG",
        "EXPECT_SP_SI_1",
        "EXPECT_SP_SI_2",
        "EXPECT_SP_P",
        "EXPECT_SP_IDLE",
        "EXPECT_SP_DELALL",
        "EXPECT_SP_ADDED",
        "EXPECT_SP_CONFIRM_WCONFIG",
    };

    //------------------------------------------------------------------------------------------------------------------
    // onCreate()
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Steps in order: wrap the default exception handler, build the message handler, register
        // the USB permission receiver, clear the history, open the database, check permissions,
        // build the UI, then start the watchdog. The handler must exist before the watchdog ticks
        // or any connection starts.
        Log.i(TAG, "onCreate()");
        
        // grab the current default exception handler, so we can wrap the existing functionality
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        
        // Close the BT connection before handing the exception to the previous handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {                             
			// An uncaught exception on any thread first closes the connection, then passes to the
			// previous handler so the usual crash handling still runs.
			@Override
			public void uncaughtException(Thread t,                 
			    Throwable e) {                                                                                             
			    Log.d(TAG, "Uncaught exception, closing BT: ", e);

                // Fixup connection helpers
                stopConnection();
                prev.uncaughtException(t,e);
			}                                                                                                              
        });                                                                                                                
 
        super.onCreate(savedInstanceState);

        // Detect if we are running in torp testing mode
        File test_file = new File("/sdcard/mantatest");
        if (test_file.exists())
        {
            TORPTEST = true;
        }

        Log.d(TAG, "Build.BOARD=" + Build.BOARD);
        Log.d(TAG, "Build.DEVICE=" + Build.DEVICE);
        Log.d(TAG, "Build.HARDWARE=" + Build.HARDWARE);
        Log.d(TAG, "Build.MANUFACTURER=" + Build.MANUFACTURER);
        Log.d(TAG, "Build.MODEL=" + Build.MODEL);
        Log.d(TAG, "Build.PRODUCT=" + Build.PRODUCT);
        
        // Adapter for the scan results list
        detectedDevices = new ArrayAdapter<String>(this, R.layout.resrow);
        
        // state change engine
        theh = new Handler() {
            // Runs on the UI thread's looper, because the Handler was created there without an
            // explicit looper.
            public void handleMessage(Message msg) {
                String readMessage;
                switch (msg.what) {
                    case MESSAGE_STATE_CHANGE:
                        Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                        last_seen_state = msg.arg1;
                        
                        // If we are changing to a connected or connecting state, update comm time 
                        if ((msg.arg1 == BluetoothCommunication.STATE_CONNECTED) || (msg.arg1 == BluetoothCommunication.STATE_CONNECTING))
                        {
                            last_comms = System.currentTimeMillis();
                        }
                        
                        // displayState updates the status text. On CONNECTED it sends the init
                        // commands once, and on ERROR it clears the picked device before the
                        // rescan below.
                        displayState();
                        
                        // Connection error: scan again
                        if (msg.arg1 == BluetoothCommunication.STATE_ERROR)
                        {
                            // A failed connection falls back to a fresh scan, and the picked
                            // device has already been cleared in displayState. The ended
                            // connection is cleared too, so a device picked next can connect.
                            stopConnection();
                            startScan();
                        }
                        break;
                    case MESSAGE_DEVICE_NAME:
                        break;
                    case MESSAGE_ALERT:
                        Log.i(TAG, "MESSAGE_ALERT: " + msg.arg1);
                        break;
                    case MESSAGE_WRITE:
                        break;
                    case MESSAGE_READ:
                        byte[] readBuf = (byte[]) msg.obj;
                        // construct a string from the valid bytes in the buffer
                        readMessage = new String(readBuf, 0, msg.arg1);
                        // Appending joins lines that were split across reads before
                        // tryEatReceiveBuffer takes complete ones. Example: reads 'ab' then
                        // 'c\r\n' give the one line 'abc'.
                        receiveBuffer += readMessage;
                        
                        // Maintain comm time
                        last_comms = System.currentTimeMillis();
                        
                        tryEatReceiveBuffer();
                        break;
                }
            }
        };
        
        // Receiver for USB permission requests, unregistered in onDestroy
        registerReceiver(usb_permission_receiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (ACTION_USB_PERMISSION.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (device != null) {                    
                        if (!granted) {
                            Toast.makeText(MainIntf.this, "Permission to open USB device not granted", Toast.LENGTH_LONG).show();
                        }
                        Log.d(TAG, "Permission not granted!");
                    } else {
                        Log.d(TAG, "Device extra was null!");
                    }
                }
            }
        }, new IntentFilter(ACTION_USB_PERMISSION));
        
        // All MAX_HISTORY rows start null. The snapshot button and onConfigurationChanged test
        // lines[0] for null to know whether any data has arrived.
        lines = new String[MAX_HISTORY][];
        for (int i = 0; i < MAX_HISTORY; i++)
        {
            lines[i] = null;
        }
        
        sensors_list_just_bp.add("BP_mmHg");

        // Set up db
        dbhelper = new DBHelper(this);
        dbhelper.thedb = dbhelper.getWritableDatabase();

        // Do initial setup
        verifyPermissions();
        // setupUI(true) shows the scanning panel. maybeCutFancyList relies on the screen info that
        // setupUI has just read.
        setupUI(true);
        maybeCutFancyList();

        // Connection watchdog, checked every 10 s for the life of the activity
        watch_bt_timer = new Timer();
        watch_bt_timer.schedule(watch_bt_task, 10 * 1000, 10 * 1000);
    }

    /**
     * On API 23 and later, requests coarse location, fine location and external storage when any
     * of them is missing. Bluetooth permissions are only checked and logged. have_all_permissions
     * stays false until the result comes back, and onResume skips location requests meanwhile.
     */
    private void verifyPermissions()
    {
        Log.d(TAG, "verifyPermissions()");
        
        // This call is only necessary for API level 23 and higher
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            Log.d(TAG, "running on Android < 6, automatically getting permissions");
            have_all_permissions = true;
            return;
        }
        
        // Test each perm
        boolean bt_perm = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH));
        boolean bta_perm = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_ADMIN));
        boolean cl_perm = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION));
        boolean fl_perm = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION));
        boolean es_perm = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE));
        Log.d(TAG, "PERMISSIONS: " + bt_perm + ", " + bta_perm + ", " + cl_perm + ", " + fl_perm);
        
        String[] my_perms = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Verify permissions we need
        if(!cl_perm || !fl_perm || !es_perm)
        {
            requestPermissions(my_perms, 1013);
        }
        else
        {
            have_all_permissions = true;
        }
    }

    @Override    
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        Log.d(TAG, "onRequestPermsResult " + requestCode + ", " + permissions + ", " + grantResults);
        // Any result, granted or not, sets the flag and starts a location request. The location
        // callback then schedules the repeating requests.
        have_all_permissions = true;
        lg.getLocation(this, this);
    }

    /**
     * Maps last_seen_state to a status string and its side effects. IDLE and CLOSED change only
     * stateStrIdx, not the status text. enableSnapshots runs for every state, so the snapshot
     * button and menu flag follow the connection.
     */
    private void displayState() {
        switch (last_seen_state) {
            case BluetoothCommunication.STATE_IDLE:
                stateStrIdx = R.string.bt_none;
                break;
            case BluetoothCommunication.STATE_CLOSED:
                stateStrIdx = R.string.bt_none;
                break;
            case BluetoothCommunication.STATE_ERROR:
                stateStrIdx = R.string.bt_error;
                status.setText(R.string.bt_error);
                picked_device = null;
                picked_device_name = null;
                picked_device_this_session = false;
                break;
            case BluetoothCommunication.STATE_CONNECTING:
                stateStrIdx = R.string.bt_connecting;
                status.setText(getResources().getString(R.string.bt_connecting));
                break;
            case BluetoothCommunication.STATE_CONNECTED:
                stateStrIdx = R.string.bt_connected;
                // On a new connection, null shows plain "Connected" until the log status reply has
                // been parsed. A rotation keeps the status already read.
                if(!init_cmds_sent) logging_file_name = null;
                updateConnectedStatus();
                sendInitCommands();
                break;
        }
        
        // Do view updates
        enableSnapshots();
    }

    //------------------------------------------------------------------------------------------------------------------
    // setupUI()
    //------------------------------------------------------------------------------------------------------------------
    private void setupUI(boolean initialSetup) {
        // Determine current screen info
        screenLayout = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Inflates the layout and binds every view field. onConfigurationChanged calls this again,
        // so afterwards all view fields point at new views and their adapters must be set again.
        // initialSetup shows the scanning panel only on the first call.
        screenOrientation = this.getResources().getConfiguration().orientation;
        
        DisplayMetrics met = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(met);
        screenDensity = met.densityDpi;
        
        Log.d(TAG, "screenLayout=" + screenLayout + " screenDensity=" + screenDensity);
        
        setContentView(R.layout.mainintf);
        scan_btn = (Button) findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);
        cancel_scan_btn = (Button) findViewById(R.id.cancel_scan);
        cancel_scan_btn.setOnClickListener(this);
        snapshot_btn = (Button) findViewById(R.id.snapshot_btn);
        snapshot_btn.setOnClickListener(this);
        bt_settings = (Button) findViewById(R.id.bt_settings);
        bt_settings.setOnClickListener(this);
        review = (Button) findViewById(R.id.review);
        review.setOnClickListener(this);
        more = (Button) findViewById(R.id.more);
        more.setOnClickListener(this);

        center_list = (ListView) findViewById(R.id.center_list);
        // Pinch gestures on the center list scale the font. onTouch feeds only that list's events
        // to this detector.
        pinchDetector = new ScaleGestureDetector(this, this);
        center_list.setOnTouchListener(this);
        
        status = (TextView) findViewById(R.id.status);

        font_size = (SeekBar) findViewById(R.id.font_size);
        font_size.setOnSeekBarChangeListener(this);
        // Seek bar range 0..20 maps to font sizes 20..40.
        font_size.setMax(FONT_SIZE_MAX - FONT_SIZE_MIN);

        bt_is_off = (LinearLayout) findViewById(R.id.bt_is_off);
        center_container = (LinearLayout) findViewById(R.id.center_container);
        scanning = (LinearLayout) findViewById(R.id.scanning);
        results_container = (LinearLayout) findViewById(R.id.results_container);
        results = (ListView) findViewById(R.id.results);
        results.setOnItemClickListener(this);
        results_no_mantas = (TextView) findViewById(R.id.results_no_mantas);
        coords = (TextView) findViewById(R.id.coords);

        by_mac = (Button) findViewById(R.id.by_mac);
        by_mac.setOnClickListener(this);

        change_scan_filter = (Button) findViewById(R.id.change_scan_filter);
        change_scan_filter.setOnClickListener(this);
        disp_scan_filter = (TextView) findViewById(R.id.disp_scan_filter);

        usb_container = (LinearLayout) findViewById(R.id.usb_container);
        usb_connect = (Button) findViewById(R.id.usb_connect);
        usb_connect.setOnClickListener(this);

        // setupFancyList needs center_list and font_size, which are bound above.
        setupFancyList();
        
        if (initialSetup) {
            setVisibilities(V_SCANNING);
            enableSnapshots();
        }

        // Add fake data for torp testing
        if(TORPTEST)
        {
            setVisibilities(V_CENTER_CONTAINER);
            headers = fake_headers;
            headers_left = new String[headers.length];
            headers_right = new String[headers.length];
            splitHeadersNicely(headers_left, headers_right, headers);
            updateFancyList(fake_headers, fake_data);
        }
    }
    
    /**
     * Shows exactly one panel and hides the rest, and 0 hides them all. V_RESULTS and V_NO_MANTAS
     * share the results container and switch between the list and its empty message inside it. In
     * TORPTEST mode the data panel always wins.
     */
    private void setVisibilities(int remain_visible) {
        // For debugging
        if(TORPTEST)
        {
            remain_visible = V_CENTER_CONTAINER;
        }

        // Stored after the TORPTEST override, so onConfigurationChanged restores the same panel
        // after rebuilding the layout.
        last_visible_control = remain_visible;
        
        // Scanning
        if (V_SCANNING == remain_visible) {
            Log.d(TAG, "setVisibilities(remain_visible: scanning)");
            scanning.setVisibility(View.VISIBLE);
        } else {
            scanning.setVisibility(View.GONE);
        }
        
        // Manta connected + data
        if (remain_visible == V_CENTER_CONTAINER) {
            Log.d(TAG, "setVisibilities(remain_visible: center_container)");
            center_container.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "setting center_container visibility to GONE");
            center_container.setVisibility(View.GONE);
        }
        
        // Results from scanning
        if (V_RESULTS == remain_visible || V_NO_MANTAS == remain_visible) {
            Log.d(TAG, "setVisibilities(remain_visible: results)");
            if (V_RESULTS == remain_visible) {
                results.setVisibility(View.VISIBLE);
                results_no_mantas.setVisibility(View.GONE);
            } else {
                results.setVisibility(View.GONE);
                results_no_mantas.setVisibility(View.VISIBLE);
            }
            results_container.setVisibility(View.VISIBLE);
        } else {
            results_container.setVisibility(View.GONE);
        }
        
        // Need to turn on bluetooth
        if (V_BT_IS_OFF == remain_visible) {
            Log.d(TAG, "setVisibilities(remain_visible: scanning)");
            bt_is_off.setVisibility(View.VISIBLE);
        } else {
            bt_is_off.setVisibility(View.GONE);
        }

        // USB handler
        if (V_USB == remain_visible) {
            Log.d(TAG, "setVisibilities(remain_visible: usb");
            usb_container.setVisibility(View.VISIBLE);
        } else {
            usb_container.setVisibility(View.GONE);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // onClick()
    //------------------------------------------------------------------------------------------------------------------
    public void onClick(View v) {
        // We may be going away for a menu or preview
        pause = true;
        
        // Branches compare the clicked view by identity. pause was set true above, so any activity
        // started below counts as leaving the screen unless a branch clears it.
        if (v == scan_btn) {
            stopConnection();
            if (adapter == null)
                return;
            // Manual scan: when discovery ends, the devices are listed instead of connecting to a
            // single paired one.
            just_scan_mode = true;
            startScan();
        } else if (v == cancel_scan_btn) {
            // Cancelling discovery makes the adapter send discovery-finished, so ScanReceiver
            // shows the list built so far.
            just_scan_mode = true;      // Trigger manual selection
            if (adapter.isDiscovering())
                adapter.cancelDiscovery();
        } else if (v == bt_settings) {
            // If the adapter is null, then Bluetooth is not supported
            if (adapter != null) {
                if (adapter.isDiscovering()) {
                	Log.d(TAG, "canceling discovery in onClick(bt_settings)");
                	adapter.cancelDiscovery();
                }
            }
            Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(i);
        } else if (v == snapshot_btn) {
        	// Simple snapshot - save machine readable
        	
        	// debug
        	if(TORPTEST)
        	{
        	    headers = fake_headers;
        	    headers_left = new String[headers.length];
        	    headers_right = new String[headers.length];
        	    splitHeadersNicely(headers_left, headers_right, headers);
        	    lines = fake_data;
        	    picked_device_name = "eureka666";
        	    picked_device_sn = "3141592653";
        	}

        	// Sanity checks
        	if(lines[0] == null)
        	{
        		Toast.makeText(this, "No data yet", Toast.LENGTH_LONG).show();
        		return;
        	}
        	
        	// The header check and both copies happen before the dialog opens. The saved row is
        	// the one on screen at the click, even if new data rotates lines while the note is
        	// being typed.
        	final boolean headers_ok = areSavedHeadersOK();
        	final String[] saved_headers = new String[headers.length];
        	System.arraycopy(headers, 0, saved_headers, 0, headers.length);
        	final String[] saved_data = new String[lines[0].length];
        	System.arraycopy(lines[0], 0, saved_data, 0, lines[0].length);
        	
        	// Get user input on annotation
        	final EditText input = new EditText(this);
        	
        	AlertDialog.Builder adb = new AlertDialog.Builder(this)
    			.setTitle("Enter note (optional)")
    			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					// Get note
    		            String note = input.getText().toString();
    					
    					// Do save
    					snapshot(note, saved_headers, saved_data);
    				}
    			});
            adb.setView(input);
            
            // Mismatched headers only add a warning in red. Save still appends the row under the
            // file's existing header line.
            if(!headers_ok)
            {
                adb.setMessage("Saved headers different from current headers!");
            }
            
            final AlertDialog dialog = adb.show();
            
            if(!headers_ok)
            {
                ((TextView)dialog.findViewById(android.R.id.message)).setTextColor(Color.RED);
            }

        } else if (v == review) {
        	// Hack for debugging
        	if(TORPTEST)
        	{
                picked_device_name = "eureka666";
                picked_device_sn = "3141592653";
        	}
        	
            Intent i = new Intent(this, Review.class);
            // The serial number is passed only after a device was picked. Otherwise the review
            // screen gets no devsn extra.
            if(picked_device_name != null)
            {
                i.putExtra("devsn", picked_device_sn);
            }
            // pause false keeps onPause from closing the connection while the review screen is
            // open. onResume then only restarts scrolling.
            pause = false;
            startActivity(i);
        } else if (v == more) {
        	// The popup is built once. Its items are enabled from the current connection and
        	// logging state each time before it is shown.
        	maybeCreateMenu();
        	prepareMenu();
            mantamenu.show();
        } else if (v == by_mac) {
        	Log.d(TAG, "Clicked on connect by MAC");

        	// Sanity checks - only works if BLUETOOTH is enabled
        	if(adapter == null || (false == adapter.isEnabled()))
        	{
        		return;
        	}
        	
        	final EditText input = new EditText(this);
        	AlertDialog.Builder adb = new AlertDialog.Builder(this)
    			.setTitle("Connect by MAC address")
    			.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					// Validate MAC here
    					String mac = input.getText().toString();
    					
    					// Convert hex letters to uppercase
    					String massagedmac = new String();
    					// Only a to f are upper-cased, because checkBluetoothAddress accepts only
    					// upper-case hex in XX:XX:XX:XX:XX:XX form. Example: 00:11:22:aa:bb:cc
    					// becomes 00:11:22:AA:BB:CC. Other characters pass through unchanged and
    					// fail the check if they are invalid.
    					for(int i = 0; i < mac.length(); i++)
    					{
    						char c = mac.charAt(i);
    						if(c >= 'a' && c <= 'f')
    						{
    							c = Character.toUpperCase(c);
    						}
    						massagedmac += Character.toString(c);
    					}

    					Log.d(TAG,"clicked connect in manual dialog, mac: " + mac + " massagedmac: " + massagedmac);
    					
    					if(false == BluetoothAdapter.checkBluetoothAddress(massagedmac))
    					{
    						Toast.makeText(MainIntf.this, "Invalid MAC", Toast.LENGTH_LONG).show();
    					}
    					else
    					{
    					    // Save for convenience
    						saveLastMac(massagedmac);

    				        // The remote device is fetched only to log its bond state. The
    				        // connection later uses the address string.
    				        BluetoothDevice device = adapter.getRemoteDevice(massagedmac);
    			            Log.d(TAG, "manual dev bond state: " + device.getBondState());

    						// The name prefix marks a device picked by address rather than by
    						// scan. checkStartBT then switches to the data panel and opens the
    						// connection.
    						MainIntf.this.picked_device = massagedmac;
    				        MainIntf.this.picked_device_name = "Undiscovered: " + massagedmac;
    						MainIntf.this.picked_device_this_session = true;      // Used for mgmt of background/foreground states.
    						checkStartBT();
    					}
    				}
    			})
    			.setNegativeButton("Cancel", null);
        	adb.setView(input);
            // Prefilled with the last valid address stored by saveLastMac.
            input.setText(loadLastMac());
        	adb.show();

        } else if(v == change_scan_filter) {
        	changeScanFilter(true);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // startScan()
    //------------------------------------------------------------------------------------------------------------------
    public void startScan() {
        // Starts a fresh scan: forgets any picked device and earlier candidates, reloads the name
        // filter, and checks for a supported USB adapter before Bluetooth discovery. adapter must
        // not be null here.
        setVisibilities(V_SCANNING);
        
        candidate_devices.clear();
        picked_usb_device = null;
        picked_device_this_session = false;
        picked_device_name = null;
        picked_device = null;
        paired_device_count = 0;

        scan_filter = loadScanFilter();
        if(scan_filter.length() > 0)
        {
        	disp_scan_filter.setText("Filter: " + scan_filter);
        }
        else
        {
        	disp_scan_filter.setText("No filter");
        }
        // BLUETOOTH
        if (adapter.isDiscovering()) {
        	Log.d(TAG, "canceling discovery in startScan()");
        	adapter.cancelDiscovery();
        }

        // USB
        status.setText("Checking for USB...");
        // A found USB adapter shows the USB panel and returns, so discovery does not start and the
        // candidates stay empty.
        UsbDevice d = UsbUtil.findSupportedDevice(this);
        if (d != null) {
            status.setText("Found usb-serial adapter");
            setVisibilities(V_USB);
            picked_usb_device = d;
            return;
        }

        Log.i(TAG, "Initiating discovery");
        
        status.setText("Scanning...");
        // Results arrive as broadcasts to ScanReceiver, which onResume registers.
        adapter.startDiscovery();
    }

    //------------------------------------------------------------------------------------------------------------------
    // stopConnection()
    //------------------------------------------------------------------------------------------------------------------
    private void stopConnection() {
        // Does nothing when there is no connection. The three commands are written with state 0,
        // so comm_state stays unchanged. The connection is then closed and init_cmds_sent reset,
        // so the next connection repeats the init sequence.
        if (bt != null) {

            // Leave the Manta out of scroll and gui mode before closing
            sendCommand("exit", 0);
            sendCommand("scr -off", 0);
            sendCommand("gui -off", 0);
           
            bt.close(btThread);
            bt = null;
            btThread = null;
            init_cmds_sent = false;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // onStart()
    //------------------------------------------------------------------------------------------------------------------
    public void onStart()
    {
        Log.i(TAG, "onStart() called");
        super.onStart();
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // onResume()
    //------------------------------------------------------------------------------------------------------------------
    public void onResume() {
        Log.i(TAG, "onResume() picked_device_this_session=" + picked_device_this_session);
        super.onResume();

        // If we're really going to the foreground...
        if (pause) {
            // Get the config on resume.  Used for scroll interval.
            loadConfig();
            // Registers the scan receiver. onPause unregisters it only when pause is true, which
            // matches this branch.
            registerBroadcasts();
            
            // Load locations from db
            dbhelper.loadLocations();

            // Request GPS 
            if(have_all_permissions)
            {
                Log.d(TAG,"getting location");
                lg.getLocation(this, this);
            }
            else
            {
                Log.d(TAG,"should get location but don't have perms, skipping");
            }
            
            // No more checks if running torp test
            if(TORPTEST)
            {
                return;
            }

            // Refreshes adapter and can_do_bt on every full resume, so Bluetooth turned on in
            // settings is seen on return.
            checkBTAdapter();
            
            // Clear session-specific vars 
            if((System.currentTimeMillis() - last_pause) > MAX_RECONNECT_TIMEOUT)
            {
                // Example: a pause at time t and a resume at t + 61 s exceed 60000 ms, so the
                // device is forgotten and auto snapshot is turned off. A 30 s trip reconnects to
                // the same device instead.
                Log.d(TAG, "resume after more than " + MAX_RECONNECT_TIMEOUT + " ms from pause, clearing picked device");
                picked_device_this_session = false;
                auto_snapshot = false;
            }


            // BT adapter is up and running, start scan.
            if (adapter != null && can_do_bt) {
                // Don't bother scanning, just reconnect if possible
                if(!picked_device_this_session)
                {
                    startScan();
                }
                else
                {
                    // Reconnect path: the connection was closed in onPause, so btThread is null
                    // and checkStartBT opens a new one to picked_device.
                    checkStartBT();
                }
            } else { 
                // The BT adapter isn't up and running 
                setVisibilities(V_BT_IS_OFF);
                picked_device_this_session = false;
            }
            
            maybeCutFancyList();
       } else {
            // If we are coming back from some sensor sub-activity, we need to restart the screen scroll
            if (restartscrollonresume) {
                // Short trip, with pause false, as for the review screen: the connection stayed
                // open, so scrolling restarts only while connected. When restartscrollonresume is
                // false, the restart is skipped this once and the flag is reset.
                if(stateStrIdx == R.string.bt_connected)
                {
                    sendCommand(scrollCommand(), EXPECT_DATA);
                }
            }
            restartscrollonresume = true;
        }
        
        // Reset so that the next pause is a full one, unless code clears it again before leaving.
        pause = true;
    }

    //------------------------------------------------------------------------------------------------------------------
    // onPause()
    //------------------------------------------------------------------------------------------------------------------
    public void onPause() {
        Log.i(TAG, "onPause() picked_device_this_session=" + picked_device_this_session);

        super.onPause();
        // Only a full pause stops discovery, location updates, scan broadcasts and the connection.
        // last_pause is stored for the 60 s reconnect test in onResume.
        if (pause) {
            // If we are running discovery, stop it 
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            
            lg.cancelRequests();
            
            // Stop the scheduled location requests
            theh.removeCallbacks(runGetLocation);
            
            unregisterBroadcasts();
            stopConnection();
            
            last_pause = System.currentTimeMillis();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // onStop()
    //------------------------------------------------------------------------------------------------------------------
    public void onStop()
    {
        Log.i(TAG, "onStop() called");
        super.onStop();
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // onDestroy()
    //------------------------------------------------------------------------------------------------------------------
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        // Stops the watchdog timer and removes the USB receiver, both set up in onCreate.
        watch_bt_timer.cancel();
        unregisterReceiver(usb_permission_receiver);
        super.onDestroy();
    }

    //------------------------------------------------------------------------------------------------------------------
    // checkBTAdapter()
    //------------------------------------------------------------------------------------------------------------------
    public void checkBTAdapter() {
        // can_do_bt ends up true only when an adapter exists and is enabled. Otherwise the status
        // line says why.
        can_do_bt = false;
        adapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (adapter == null) {
            status.setText("No Bluetooth adapter found");
            return;
        }

        if (adapter.isEnabled() != true) {
            // Can't scan if BT is off
            status.setText("Bluetooth is not enabled");
            return;
        }
        can_do_bt = true;
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // checkStartBT()
    //------------------------------------------------------------------------------------------------------------------
    private void checkStartBT() {
        // Shows the data panel and opens a connection to picked_device when Bluetooth is enabled
        // and no connection is running. init_cmds_sent is reset so the coming CONNECTED state
        // sends the init sequence. The history is cleared so old rows are not shown for the new
        // device.
        setVisibilities(V_CENTER_CONTAINER);
        init_cmds_sent = false;
        if (adapter != null && adapter.isEnabled()) {
            if (btThread == null) {
                bt = new BluetoothCommunication(this, theh);
                bt.MantaDeviceAddr = picked_device;
                btThread = new Thread(bt);
                btThread.start();

                // Clear the data history for the new connection
                for(int i = 0; i < MAX_HISTORY; i++)
                {
                    lines[i] = null;
                }
            }
        }
    }

//------------------------------------------------------------------------------------------------------------------
// tryEatReceiveBuffer()
//------------------------------------------------------------------------------------------------------------------
    private void tryEatReceiveBuffer()
    {
        // Cuts receiveBuffer into lines at '\n', or at a '>' prompt when no newline is buffered,
        // and hands each line to processLine. Example: 'abc\r\n>x' yields 'abc', then '>', and
        // leaves 'x' for the next read. The loop ends only when neither delimiter is found.
        int nl_idx;
        do
        {
            nl_idx = receiveBuffer.indexOf('\n');
            if(nl_idx >= 0)
            {
                // We need special handling for lines that end in \r\n
                String line = receiveBuffer.substring(0,nl_idx + 1).replace("\r\n", "");
                // Only the '\r\n' pair is removed from the line, so a line ending in a bare
                // newline keeps that character.
                if(nl_idx < receiveBuffer.length() - 1)
                {
                    receiveBuffer = receiveBuffer.substring(nl_idx + 1);
                }
                else
                {
                    receiveBuffer = "";
                }
                processLine(line);
            }
            // Need to check for prompts that don't have \r\n with them
            else if(receiveBuffer.contains(">"))
            {
                // A prompt has no line end, so everything up to and including '>' forms one line,
                // together with any text before it in the buffer.
                nl_idx = receiveBuffer.indexOf(">");
                String line = receiveBuffer.substring(0,nl_idx + 1);
                if(nl_idx < receiveBuffer.length() - 1)
                {
                    receiveBuffer = receiveBuffer.substring(nl_idx + 1);
                }
                else
                {
                    receiveBuffer = "";
                }
                processLine(line);
            }
        }while(nl_idx >= 0);
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // processLine()
    //------------------------------------------------------------------------------------------------------------------
    private void processLine(String line) {
        // Order matters here. A queued prompt command goes out first, and it can change comm_state
        // for this very line. Then come the calibration ranges, error lines, the other helper
        // ranges, '?!' replies and finally the main switch.
        Log.d(TAG, "processLine(" + line + ") state " + comm_state);
        
        // Example: after EXPECT_GUI_ON queues hdr, the next prompt line sends hdr and sets
        // EXPECT_MANTA_STRING. That prompt is then parsed in the new state, where it matches
        // nothing.
        if(skip_a_prompt)
        {
            // Send next command
            Log.d(TAG,"skipped a prompt, sending " + skip_prompt_cmd);
            skip_a_prompt = false;
            sendCommand(skip_prompt_cmd, skip_prompt_next_state);
        }
        
        // Calibration
        if(comm_state >= CAL_FIRST_STATE && comm_state <= CAL_LAST_STATE)
        {
            // Calibration lines reach the helper before error detection, so the helper sees #ERROR
            // lines itself.
            cal.handleMessage(line);
            return;
        }
        
        // Calibrate log
        if(comm_state >= CALLOG_FIRST_STATE && comm_state <= CALLOG_LAST_STATE)
        {
            // The cal-log range is also checked before error detection, for the same reason.
            callog.handleMessage(line);
            return;
        }
        
        // processLine - ERROR HANDLER!!
        int err_idx = line.indexOf("#ERROR");
        // Text after the six-character #ERROR marker becomes the message, so '#ERROR bad arg'
        // gives ' bad arg'. The dialog adds the state name from state_names indexed by comm_state,
        // which is why that table has blank slots for unused numbers.
        if(err_idx >= 0)
        {
            String err_desc = "";
            if(line.length() > err_idx + 6) {
                err_desc = line.substring(err_idx + 6);
            }

            new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.err_error_from_manta))
                .setMessage(err_desc + "\n" + state_names[comm_state] + " (" + comm_state + ") ")
                .setNeutralButton("Close", null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
            
            // restartScroll moves the parser to EXPECT_DATA and abandons whatever sequence was
            // running.
            restartScroll();
            return;
        }
        
        // Calbp
        if(comm_state >= CALBP_FIRST_STATE && comm_state <= CALBP_LAST_STATE)
        {
            // The remaining helper ranges come after error detection. An #ERROR line in these
            // states shows the dialog and restarts scrolling instead of reaching the helper.
            calbp.handleMessage(line);
            return;
        }
        
        // Scroll
        if(comm_state >= SCROLL_FIRST_STATE && comm_state <= SCROLL_LAST_STATE)
        {
            scroll.handleMessage(line);
            return;
        }
                
        // Get files
        if(comm_state >= FILES_FIRST_STATE && comm_state <= FILES_LAST_STATE)
        {
            // EXPECT_DIR, EXPECT_DELETE_STATUS and EXPECT_FILE (7 to 10) fall in this range.
            files.handleMessage(line);
            return;
        }

        if(comm_state >= LOGSETUP_FIRST_STATE && comm_state <= LOGSETUP_LAST_STATE)
        {
            logsetup.handleMessage(line);
            return;
        }
        
        if(comm_state >= SETUPDT_FIRST_STATE && comm_state <= SETUPDT_LAST_STATE)
        {
            setupdt.handleMessage(line);
            return;
        }
        
        if(comm_state >= SP_FIRST_STATE && comm_state <= SP_LAST_STATE)
        {
            sp.handleMessage(line);
            return;
        }
                
        // The first '?!' is ignored unless the last command contained gui, and a second one in a
        // row resends the last command. Example: hdr answered by '?!' twice; the first is dropped
        // and the second causes a resend.
        if (line.indexOf("?!") >= 0) {
            if (firstError && !last_sent_cmd.contains("gui")) {
                firstError = false;
                return;
            }
            Log.i(TAG, "Need to Resend");
            bt.write(last_sent_cmd.getBytes());
            return;
        }
        // Any line that reaches the switch re-arms the one ignored '?!'.
        firstError = true;
        switch (comm_state) {
            case EXPECT_GUI_ON:
                if (line.contains("e on")) {
                    Log.i(TAG, "Gui mode on confirmed");
                    
                    // The progress dialog stays up until the prompt at the end of the log status
                    // reply dismisses it.
                    init_progress = ProgressDialog.show(MainIntf.this, "Initializing", "Getting parameter info", true);
                    
                    sendCommandAfterPrompt("hdr", EXPECT_MANTA_STRING);
                }
                break;
                
            case EXPECT_MANTA_STRING:
                // Version reply: exactly three comma fields give the version (second) and serial
                // number (third). Any other field count still moves on to EXPECT_HDR without
                // updating them.
                if (line.indexOf("Eureka") >= 0) {
                    Log.i(TAG, "Received version string");
                    
                    String[] sl_elements = line.split(",");
                    if(sl_elements.length == 3)
                    {
                        picked_device_sn = sl_elements[2].trim();
                        
                        picked_device_version = sl_elements[1].trim();

                        // Extract major/minor version
                        String[] parts = picked_device_version.split("\\.");
                        try
                        {
                            // The first character of the version is dropped before the major
                            // number, so a field v6.12 gives major 6 and minor 12. A non-numeric
                            // part resets both to 0.
                            picked_device_ver_major = Integer.parseInt(parts[0].substring(1));
                            picked_device_ver_minor = Integer.parseInt(parts[1]);
                        }
                        catch(NumberFormatException e)
                        {
                            picked_device_ver_major = 0;
                            picked_device_ver_minor = 0;
                        }

                        updateConnectedStatus();
                    }
                    // The next line, whatever its content, is then taken as the header row.
                    comm_state = EXPECT_HDR;
                }
                break;
            
            case EXPECT_HDR:
                {
                    // The whole line is the header list. The sensor lists are cleared here because
                    // EXPECT_SENSORS_2 appends to them.
                    headers = line.split(",");
                    headers_left = new String[headers.length];
                    headers_right = new String[headers.length];
                    splitHeadersNicely(headers_left, headers_right, headers);

                    // need to clear here as we are going to add to these lists.
                    sensors_list.clear();
                    sensors_list_all.clear();
                
                    // Compile sensor list
                    sendCommandAfterPrompt("p -l", EXPECT_SENSORS_1);
                }
                break;
                
            case EXPECT_SENSORS_1:
                // Lines are skipped until one starts with '>'. That prompt begins the listing, and
                // the next line starting with '>' ends it.
                if(line.indexOf(">") == 0)
                {
                    comm_state = EXPECT_SENSORS_2;
                }
                break;
                
            case EXPECT_SENSORS_2:
                Log.d(TAG,"sensors line: [" + line + "]");
                // The closing prompt adds BP_mmHg, sorts the list ignoring case for the
                // calibration dialog, and asks for the log status.
                if(line.indexOf(">") == 0)
                {
                    // We are out of this mode.  For now we are just adding BP to the list
                    
                    sensors_list.add("BP_mmHg");
                    
                    Collections.sort(sensors_list, new Comparator<String>() {
                        @Override
                        public int compare(String S1, String S2) {
                            return S1.compareToIgnoreCase(S2);
                        }
                    });
                    
                    // Next - read the log status
                    sendCommand("log", EXPECT_LOG_STATUS);
                }
                else
                {
                    String[] sl_elm = line.split(",");
                    // A name is kept only when the line has at least four fields and the fourth is
                    // C in either case, so 'PH,0,14,c' adds PH. Every line, kept or not, goes into
                    // sensors_list_all.
                    if(sl_elm.length > 3 && sl_elm[3].toUpperCase().equals("C"))
                    {
                        sensors_list.add(sl_elm[0].trim());
                    }
                    
                    sensors_list_all.add(line);
                }
                break;
                
            case EXPECT_LOG_STATUS:
                // Status lines are recognised by 'logging'. The same state also takes the replies
                // to the menu's log -on and log -off commands.
                if(line.indexOf("logging") >= 0)
                {
                    parseLogStatusLine(line);
                    updateConnectedStatus();
                }
                
                // The prompt ends the status reply. After a 100 ms pause the progress dialog is
                // dismissed and scrolling restarts in EXPECT_DATA.
                if(line.contains(">"))
                {
                    sleep();
                    init_progress.dismiss();
                    restartScroll();
                }
                break;
                
            case EXPECT_CIRC_FEEDBACK:
                // On ERR, the reply text after its first four characters is shown. Either way the
                // parser returns to EXPECT_DATA.
                if(line.contains("OK"))
                {
                    comm_state = EXPECT_DATA;
                }
                else if(line.contains("ERR"))
                {
                    Toast.makeText(this, "Circulator error: " + line.substring(4), Toast.LENGTH_LONG).show();
                    comm_state = EXPECT_DATA;
                }
                break;
                
            case EXPECT_DATA:
                if(line.indexOf("#DATA:") >= 0)
                {
                    // Splitting at the first colon keeps any later colons in the values. Example:
                    // '#DATA:a,b,1.5,c' gives a,b,1.5,c. Field 2 (1.5) is above 0 and sets
                    // circulator_on, and the row kept is a,b,c.
                    String[] parts = line.split(":",2);
                    String[] save_me = parts[1].split(",");
                    
                    // Parse out circulator status
                    Float circ_val = Float.valueOf(save_me[2]);
                    if(circ_val > 0)
                    {
                        circulator_on = true;
                    }
                    else
                    {
                        circulator_on = false;
                    }
                    
                    // Drop the circulator column
                    String[] temp = new String[save_me.length - 1];
                    int itemp = 0;
                    for(int i = 0; i < save_me.length; i++)
                    {
                        if(i != 2)
                        {
                            temp[itemp++] = save_me[i];
                        }
                    }

                    // The new row becomes lines[0], older rows shift along, and the list redraws
                    // with up to three rows as columns.
                    rotateData(temp);
                    updateFancyList(headers, lines);

                    // Auto snapshot hook
                    if(auto_snapshot)
                    {
                        // Auto snapshot appends each new row with an empty note under the current
                        // headers.
                        Log.d(TAG, "AUTO SNAPSHOTTING!!!");
                        snapshot("", headers, lines[0]);
                    }
                }
                break;

            case EXPECT_SCROLL_OFF:
                if(line.contains("Scroll off"))
                {
                    // Second step of turnSpamOff: once scrolling is off, log echo off is queued
                    // for the next prompt.
                    sendCommandAfterPrompt("log -echooff", EXPECT_LOGECHOOFF);
                }
                break;

            case EXPECT_LOGECHOOFF:
                if(line.contains("echo off"))
                {
                    // Run the pending action once
                    Runnable pending = run_on_logechoff;
                    // Cleared before it runs, so the runnable may queue a new action through
                    // turnSpamOff.
                    run_on_logechoff = null;
                    runOnUiThread(pending);
                }
                break;
        }
    }
    
    /**
     * Blocks the calling thread for 100 ms, which is the UI thread when called from processLine.
     * An interrupt just ends the wait early.
     */
    public void sleep()
    {
        try {
        Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // splitHeaderNicely()
    //------------------------------------------------------------------------------------------------------------------
    public static void splitHeadersNicely(String[] fancy_left, String[] fancy_right, String[] headers_in) {
        // Splits each header at its first underscore into name and unit. A unit starting with Deg
        // becomes a degree sign plus whatever follows its next underscore; otherwise underscores
        // become slashes. Examples: Temp_Deg_C gives Temp and °C, cyanide_mg_l gives cyanide and
        // mg/l, PH gives PH and an empty unit. Both output arrays must be at least as long as
        // headers_in.
        for (int i = 0; i < headers_in.length; i++) {
            String[] temp = new String[2];
            int underscore_idx = headers_in[i].indexOf("_");
            if(underscore_idx >= 0)
            {
                temp[0] = headers_in[i].substring(0,underscore_idx);
                temp[1] = headers_in[i].substring(underscore_idx+1, headers_in[i].length());
            }
            else
            {
                temp[0] = headers_in[i];
                temp[1] = "";
            }
            
            // Special case handling
            if(temp[1].indexOf("Deg") == 0)
            {
                underscore_idx = temp[1].indexOf("_");
                if(underscore_idx >= 0)
                {
                    temp[1] = "\u00B0" + temp[1].substring(underscore_idx + 1, temp[1].length());
                }
                else
                {
                    temp[1] = "\u00B0";
                }
            }
            else
            {
                temp[1] = temp[1].replace('_', '/');
            }

            // Insert into splitted up arrays
            fancy_left[i] = temp[0];
            fancy_right[i] = temp[1];
        }
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // rotateData()
    //------------------------------------------------------------------------------------------------------------------
    private void rotateData(String[] new_data)
    {
        // With MAX_HISTORY 3, lines[2] takes lines[1], lines[1] takes lines[0], then lines[0]
        // holds the new row. The oldest row is dropped.
        for(int i = MAX_HISTORY - 1; i > 0; i--)
        {
            lines[i] = lines[i-1];
        }
        
        lines[0] = new_data;
    }

    //------------------------------------------------------------------------------------------------------------------
    // sendInitCommands()
    //------------------------------------------------------------------------------------------------------------------
    private void sendInitCommands() {
        // Only do this once per connection
        if(init_cmds_sent)
            return;
        
        // Init sequence, once per connection: scroll off, log echo off, then gui -on after the
        // next prompt, after which processLine continues with hdr, p -l and log. The flag is set
        // first, so repeated CONNECTED messages or a rotation do not restart it.
        Log.i(TAG, "sendInitCommands()");
        init_cmds_sent = true;
        
        turnSpamOff(new Runnable() {
            public void run() {
                sendCommandAfterPrompt("gui -on", EXPECT_GUI_ON);
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    // onConfigurationChanged()
    //------------------------------------------------------------------------------------------------------------------
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the layout and restores state by hand: the results adapter, the visible panel,
        // the column count, the list contents, and the status text through displayState.
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged() orientation=" + newConfig.orientation);

        setupUI(false);
        
        // Set adapter
        results.setAdapter(detectedDevices);

        setVisibilities(last_visible_control);
        
        // Update fancy list with new layout
        maybeCutFancyList();
        // Rows are redrawn only when headers exist and at least one row has arrived.
        if(headers != null && lines[0] != null)
        {
            updateFancyList(headers, lines);
        }
        
        displayState();
    }

    //------------------------------------------------------------------------------------------------------------------
    // registerBroadcasts()
    //------------------------------------------------------------------------------------------------------------------
    private void registerBroadcasts() {
        // One receiver takes all three actions. The adapter-state action reaches onReceive but
        // matches neither of its branches.
        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(scan_receiver, f);
        f = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(scan_receiver, f);
        f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(scan_receiver, f);
    }

    //------------------------------------------------------------------------------------------------------------------
    // unregisterBroadcasts()
    //------------------------------------------------------------------------------------------------------------------
    private void unregisterBroadcasts() {
        unregisterReceiver(scan_receiver);
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // onItemClick()
    //------------------------------------------------------------------------------------------------------------------
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {

        // Cancel discovery
        if (adapter.isDiscovering()) {
        	Log.d(TAG, "canceling discovery in onItemCLick(AdapterView<?>)");
        	adapter.cancelDiscovery();
        }
        
        // Extract manta mac addr from the detected device string
        String detected_text = candidate_devices.get(position); 
        // The position indexes candidate_devices, because the results list was filled from it in
        // the same order. The entry splits into name, address and status.
        String detected_parts[] = detected_text.split("\n");
        Log.i(TAG, "clicked on device: " + detected_parts[0] + " extracted addr:" + detected_parts[1] + " status:" + detected_parts[2]);
        
        // Only paired devices connect. Unpaired ones open Bluetooth settings, and bonding or
        // unknown entries do nothing.
        if (detected_parts[2].equals("[Paired]")) {
            picked_device = detected_parts[1];
            picked_device_name = detected_parts[0];
            picked_device_this_session = true;
            checkStartBT();
        } else if (detected_parts[2].equals("[Open settings to pair]")) {
            Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(i);
        }

    }

    /**
     * Writes each header in double quotes separated by ', ', then the four extra quoted columns
     * that areSavedHeadersOK allows for. Example: headers A and B give "A", "B", "Annotation",
     * "Latitude", "Longitude", "Altitude".
     */
    private void writeHeaders(FileWriter writer, String[] headers_to_write) throws IOException {
        // Set up intra-line comma before lines
        int commas_left = headers_to_write.length - 1;
        final int size = headers_to_write.length;
        for(int i = 0; i < size; i++) {
        	writer.write("\"" + headers_to_write[i] + "\"");
        	if(commas_left > 0) {
        		writer.write(", ");
        		commas_left--;
        	}
        }
        writer.write(", \"Annotation\", \"Latitude\", \"Longitude\", \"Altitude\"\n");
    }
    
    /**
     * Writes the values unquoted, then the note in quotes with any inner quotes doubled, then the
     * coordinates. Example: the note say "hi" is written as "say ""hi""". A null note writes an
     * empty quoted field.
     */
    private void writeCSVLine(FileWriter writer, String[] data, String note) throws IOException {
    	int commas_left = data.length - 1;
    	for(String s : data) {
    		writer.write(s);
    		if(commas_left > 0)
    		{
    			writer.write(", ");
    			commas_left--;
    		}
    	}

    	if(note != null) {
    		writer.write(", \"" + note.replace("\"", "\"\"") + "\"");
    	} else {
    		writer.write(", \"\"");
    	}
    	
    	// Add coords - if not too old
    	if((System.currentTimeMillis() - last_timestamp) <= MAX_LOCATION_AGE * 1000L){
    		// Coordinates are written only for a fix at most 300000 ms old. Otherwise three zeros
    		// keep the column count the same.
    		writer.write(", " + last_latitude + ", " + last_longitude + ", " + last_altitude);
    	} else {
    		writer.write(", 0.0, 0.0, 0.0");
    	}
    	writer.write("\n");
    }

    //------------------------------------------------------------------------------------------------------------------
    // areSavedHeadersOK()
    //------------------------------------------------------------------------------------------------------------------
    public boolean areSavedHeadersOK() {
        // Returns true when there is no snapshot file or no first line, since the next save writes
        // fresh headers. Otherwise the file's first line must have exactly four more fields than
        // headers and match each header in order. Example: six current headers need ten file
        // fields.
        File file_name = Review.getSnapshotFileName(this, picked_device_sn, false);
        if(!file_name.exists())
        {
            return true;
        }
        
        String hdr = Review.loadFirstLine(file_name);
        if(hdr == null)
        {
            return true;
        }
        
        String[] file_headers = Review.splitCSVLine(hdr);
        Log.d(TAG,"file_headers.length=" + file_headers.length + " headers.length=" + headers.length);
        // The file has four extra columns (annotation and coordinates)
        if(file_headers.length - 4 != headers.length)
        {
            return false;
        }
        
        // Check each header name
        int i = 0;
        while(i < headers.length)
        {
            if(!headers[i].equals(file_headers[i]))
            {
                return false;
            }
            i++;
        }
        
        // Passed the header test
        return true;
    }

    //------------------------------------------------------------------------------------------------------------------
    // snapshot()
    //------------------------------------------------------------------------------------------------------------------
    public void snapshot(String note, String[] temp_headers, String[] temp_lines){
    	
    	// Appends one row to the snapshot file for the current serial number. Nothing is written
    	// unless external storage is mounted, and write errors are only logged. In TORPTEST mode
    	// the fake headers and first fake row replace the arguments.
    	Log.d(TAG, "snapshot(" + note + ")");
    	
    	try
    	{
    	    // Can't save if can't write to media
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false)
            {
                return;
            }
                
    		File of = Review.getSnapshotFileName(this, picked_device_sn, true);
    		FileWriter writer;
        	// An existing but empty file is rewritten from the start with headers, so it never
        	// holds data without a header line.
        	if(of.exists() == true && of.length() != 0) {
        		Log.d(TAG, "Append case");
        		writer = new FileWriter(of, true);
        	} else {
        		writer = new FileWriter(of);

        		if(TORPTEST) {
        			writeHeaders(writer, fake_headers);
        		} else {
        			writeHeaders(writer, temp_headers);
        		}
        	}
                    	
        	if(TORPTEST) {
        		writeCSVLine(writer, fake_data[0], note);
        	} else {
        	    writeCSVLine(writer,temp_lines, note);
           	}
    		writer.close();
    	}
    	catch(IOException e)
    	{
    		Log.d(TAG, "Toy broke writing snapshot:", e);
    	}
    }

    //------------------------------------------------------------------------------------------------------------------
    // onProgressChanged()
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Only user drags change the size. The setProgress calls in setupFancyList and onScaleEnd
        // therefore do not store preferences again.
        if (!fromUser)
            return;
        
        // Example: progress 8 gives font size 28.
        font_size_val = FONT_SIZE_MIN + progress;
        
        if(center_list_adapter != null)
        {
            center_list_adapter.setFontSize(font_size_val);
        }
        
        saveFontSize();
    }

    //------------------------------------------------------------------------------------------------------------------
    // saveFontSize()
    //------------------------------------------------------------------------------------------------------------------
    public void saveFontSize() {
        // Stored in the activity's own preferences. commit writes synchronously.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("FontSize", font_size_val);
        editor.commit();
    }

    //------------------------------------------------------------------------------------------------------------------
    // saveLastMac()
    //------------------------------------------------------------------------------------------------------------------
    public void saveLastMac(String mac) {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastManualMac", mac);
        editor.commit();
    }

    //------------------------------------------------------------------------------------------------------------------
    // loadLastMac()
    //------------------------------------------------------------------------------------------------------------------
    public String loadLastMac() {
    	// Returns an empty string when nothing was saved or the preferences cannot be read.
    	try {
    		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		return prefs.getString("LastManualMac", "");
    	} catch(Exception e) {
    		return "";
    	}
    }

    //------------------------------------------------------------------------------------------------------------------
    // saveScanFilter()
    //------------------------------------------------------------------------------------------------------------------
    public void saveScanFilter(String new_scan_filter) {
        // startScan reads the filter back, so a change takes effect on the next scan.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ScanFilter", new_scan_filter);
        editor.commit();
    }
    //------------------------------------------------------------------------------------------------------------------
    // loadScanFilter()
    //------------------------------------------------------------------------------------------------------------------
    public String loadScanFilter() {
    	try {
    		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		return prefs.getString("ScanFilter", "");
    	} catch(Exception e) {
    		return "";
    	}
    }

    /**
     * Called from displayState on each state change and from setupUI on the first setup.
     */
    public void enableSnapshots() {
        // "Connected" means the connected BT state, or always in test mode. The same flag enables
        // most connection-dependent menu items in prepareMenu.
        boolean connected = TORPTEST;
        if (last_seen_state == BluetoothCommunication.STATE_CONNECTED)
            connected = true;
        
        snapshot_btn.setEnabled(connected);
        download_logs_menu_enabled = connected;
    }
    
    public void setupFancyList() {
        center_list_data = new ArrayList<HashMap<String, String>>();
        // The adapter reads center_list_data directly. updateFancyList fills that list and then
        // notifies the adapter.
        center_list_adapter = new FancyListAdapter(this, center_list_data, R.layout.fancyrow,
                center_list_from, center_list_to);
        
        center_list.setAdapter(center_list_adapter);
        
        // Get the latest fontsize
        int initial_font_size = getPreferences(Context.MODE_PRIVATE).getInt("FontSize", FONT_SIZE_MIN);
        // The font size comes from preferences, default 20, and the seek bar is set to match, so
        // 28 gives progress 8.
        center_list_adapter.setFontSize(initial_font_size);
        font_size.setProgress(initial_font_size - FONT_SIZE_MIN);
        font_size_val = initial_font_size;
    }

    //------------------------------------------------------------------------------------------------------------------
    // updateFancyList()
    //------------------------------------------------------------------------------------------------------------------
    public void updateFancyList(String[] fancy_headers, String[][] fancy_values) {
        // Builds one row per header: its split name and unit, and up to three values from the
        // newest rows. fancy_values needs at least three rows; older rows that are null or shorter
        // give empty cells. Nothing is listed until row 0 exists.
        center_list_data.clear();
        if(fancy_headers != null && fancy_values[0] != null) {
            for(int i = 0; i < fancy_headers.length; i++) {
    	        HashMap<String, String> hm = new HashMap<String, String>();
    	        hm.put("hdr1", headers_left[i]);
    	        hm.put("hdr2", headers_right[i]);
    	        hm.put("data", fancy_values[0][i]);
    	        
    	        // Protect against mismatched values
    	        if(fancy_values[1] != null && i < fancy_values[1].length) {
    	            hm.put("data1", fancy_values[1][i]);
    	        } else {
    	            hm.put("data1", "");
    	        }
    	        
                // Protect against mismatched values
                if(fancy_values[2] != null && i < fancy_values[2].length) {
                    hm.put("data2", fancy_values[2][i]);
                } else {
                    hm.put("data2", "");
                }

    	        center_list_data.add(hm);
            }
        }
        center_list_adapter.notifyDataSetChanged();
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // maybeCutFancyList()
    //------------------------------------------------------------------------------------------------------------------
    public void maybeCutFancyList() {
        // Small and normal screens get 1 column in portrait and 2 in landscape. Any other size
        // class, including undefined, gets 3.
        int new_max_cols = 1;
        
        // Small and normal screens get 1 column in portrait and 2 in landscape, larger ones get 3
        if(screenLayout != Configuration.SCREENLAYOUT_SIZE_SMALL &&
            screenLayout != Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            new_max_cols = 3;
        } else if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            new_max_cols = 2;
        }
        
        Log.d(TAG,"screenLayout=" + screenLayout + ", screenOrientation=" + screenOrientation + " new_max_cols=" + new_max_cols);
        
        // When setMaxDataCols returns true, the adapter is set again so the list rebuilds its rows
        // with the new column count.
        if(center_list_adapter.setMaxDataCols(new_max_cols) == true) {
            center_list.setAdapter(center_list_adapter);
        }
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // onGotLocation()
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onGotLocation(Location l) {
        // A null location keeps the old fix. Either way, a new request is scheduled 150 s later,
        // until onPause removes runGetLocation.
        if(l != null)
        {
            last_timestamp = l.getTime();
            last_latitude = l.getLatitude();
            last_longitude = l.getLongitude();
            last_altitude = l.getAltitude();
            
            // Display coordinates to user
            theh.post(new Runnable() {
            	public void run() {
                    // The text update goes through theh so it runs on the UI thread. Example:
                    // 45.123, -122.456, 30.0 shows as 45.12, -122.46, 30.00.
                    coords.setText(String.format("%.2f, %.2f, %.2f", last_latitude, last_longitude, last_altitude));
            	}
            });
            
            Log.d(TAG,"got location lat:" + last_latitude + ", lon:" + last_longitude + ", alt:" + last_altitude + ", ts:" + last_timestamp);
        }
        
        // Schedule next update
        theh.postDelayed(runGetLocation,MAX_LOCATION_INTERVAL * 1000);
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // runGetLocation
    //------------------------------------------------------------------------------------------------------------------
    private Runnable runGetLocation = new Runnable() {
        // Without permissions no request is made. Only onGotLocation posts this runnable again, so
        // the repeating requests stop here.
        public void run() {
            Log.d(TAG,"*** demanding location ***");
            if(have_all_permissions)
            {
                lg.getLocation(MainIntf.this, MainIntf.this);
            }
            else
            {
                Log.d(TAG,"should get location but don't have perms, skipping");
            }
        
        }
    };
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.d(TAG, "onScaleEnd()");
        
        // The pinch size is saved once, at the end of the gesture. The seek bar listener is
        // detached while the bar is moved to match, so the move is not handled as a user change.
        saveFontSize();
        font_size.setOnSeekBarChangeListener(null);
        font_size.setProgress(font_size_val - FONT_SIZE_MIN);
        font_size.setOnSeekBarChangeListener(this);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float sf = detector.getScaleFactor();
        Log.d(TAG, "scale event - factor=" + sf );
        
        // Scales the current size by this event's factor and clamps it to 20..40. Example: 30 with
        // factor 1.2 gives 36; 30 with factor 1.5 gives 45, clamped to 40. Returning true makes
        // the next factor relative to this event.
        int temp_font_size = (int)(font_size_val * sf);
        
        if(temp_font_size < FONT_SIZE_MIN)
            temp_font_size = FONT_SIZE_MIN;
        
        if(temp_font_size > FONT_SIZE_MAX)
            temp_font_size = FONT_SIZE_MAX;
        
        if(temp_font_size != font_size_val)
        {
            center_list_adapter.setFontSize(temp_font_size);
            font_size_val = temp_font_size;
        }
        
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    //------------------------------------------------------------------------------------------------------------------
    // onTouch()
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v == center_list) {
            pinchDetector.onTouchEvent(event);
        }
        // Returns false so the list still gets the touch for scrolling and item clicks.
        return false;
    }
    
    private void maybeCreateMenu() {
        // The popup is inflated only once. The item lookups run on every call and refresh the item
        // fields from it.
        if(mantamenu == null) {
            mantamenu = new PopupMenu(this, more);
            mantamenu.getMenuInflater().inflate(R.menu.mantamenu, mantamenu.getMenu());
        }
        
        // Pull objects out of the menu
        download_logs_menu = mantamenu.getMenu().findItem(R.id.download_logs_menu);
        calibrate_menu = mantamenu.getMenu().findItem(R.id.calibrate_menu);
        scroll_menu = mantamenu.getMenu().findItem(R.id.scroll_menu);
        snapshot_loc_menu = mantamenu.getMenu().findItem(R.id.snapshot_loc_menu);
        log_on_menu = mantamenu.getMenu().findItem(R.id.log_on_menu);
        circ_menu = mantamenu.getMenu().findItem(R.id.circ_menu);
        wipe_menu = mantamenu.getMenu().findItem(R.id.wipe_menu);
        auto_snapshot_menu = mantamenu.getMenu().findItem(R.id.auto_snapshot_menu);
        log_setup_menu = mantamenu.getMenu().findItem(R.id.log_setup_menu);
        setupdt_menu = mantamenu.getMenu().findItem(R.id.setupdt_menu);
        callog_menu = mantamenu.getMenu().findItem(R.id.callog_menu);
        view_logs_menu = mantamenu.getMenu().findItem(R.id.view_logs_menu);
        manta_version_menu = mantamenu.getMenu().findItem(R.id.manta_version_menu);
        sw_ver_menu = mantamenu.getMenu().findItem(R.id.sw_ver_menu);
        scan_filter_menu = mantamenu.getMenu().findItem(R.id.scan_filter_menu);
        save_location_menu = mantamenu.getMenu().findItem(R.id.save_location_menu);
        quit_menu = mantamenu.getMenu().findItem(R.id.quit_menu);
        
        // Hook up the callback
        mantamenu.setOnMenuItemClickListener(this);
    }
    
    /**
     * Every device item follows download_logs_menu_enabled, which enableSnapshots sets from the
     * connection state. The log item is disabled and relabelled while a log status reply is
     * awaited. Save location needs a fix at most 300 s old.
     */
    private void prepareMenu() {
        
        // Enable things based on connection state
        download_logs_menu.setEnabled(download_logs_menu_enabled);
        calibrate_menu.setEnabled(download_logs_menu_enabled);
        scroll_menu.setEnabled(download_logs_menu_enabled);
        mantamenu.getMenu().findItem(R.id.manta_sp_menu).setEnabled(download_logs_menu_enabled);
        mantamenu.getMenu().findItem(R.id.view_snapshots_menu).setEnabled(download_logs_menu_enabled);

        log_on_menu.setEnabled(download_logs_menu_enabled);

        // Special case disable when gathering log on status
        if(comm_state == EXPECT_LOG_STATUS)
        {
            log_on_menu.setTitle("Reading log status...");
            log_on_menu.setEnabled(false);
        }
        else if(logging_on)
        {
            log_on_menu.setTitle("Turn logging OFF");
        }
        else
        {
            log_on_menu.setTitle("Turn logging ON");
        }
        
        // Circulator
        circ_menu.setEnabled(download_logs_menu_enabled);
        if(circulator_on)
        {
            circ_menu.setTitle("Circulator ON");
        }
        else
        {
            circ_menu.setTitle("Circulator OFF");
        }

        // Wipe
        wipe_menu.setEnabled(download_logs_menu_enabled);

        if(auto_snapshot) {
            auto_snapshot_menu.setTitle("Turn auto snapshot OFF");
        } else {
            auto_snapshot_menu.setTitle("Turn auto snapshot ON");
        }
        log_setup_menu.setEnabled(download_logs_menu_enabled);
        setupdt_menu.setEnabled(download_logs_menu_enabled);
        callog_menu.setEnabled(download_logs_menu_enabled);
        
        manta_version_menu.setEnabled(download_logs_menu_enabled);
        
        // Save location needs a recent location
        long current_time = System.currentTimeMillis();
        Log.d(TAG, "location age is: " + (current_time - last_timestamp) + " max age is: " + (MAX_LOCATION_AGE * 1000));
        if((current_time - last_timestamp) <= (MAX_LOCATION_AGE * 1000)) {
            save_location_menu.setEnabled(true);
        } else {
            save_location_menu.setEnabled(false);
        }
    }
    
    
    //------------------------------------------------------------------------------------------------------------------
    // onMenuItemClick()
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onMenuItemClick(MenuItem item) {
    
        // Only the download item returns true. Every other item returns false after its action.
        int id = item.getItemId();
        
        if(id == R.id.download_logs_menu)
        {
            startFiles();
            return true;
        }
        
        if(id == R.id.calibrate_menu)
        {
            // Firmware below major 6, or a version that did not parse (0), gets a warning dialog
            // whose Continue passes false to calDialog.
            if(picked_device_ver_major < 6)
            {
                // WARNING!
                new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.main_manta_firmware_too_old))
                    .setMessage(getResources().getString(R.string.main_manta_firmware_text))
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            calDialog(false);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            }
            else
            {
                calDialog(true);
            }
        }
        
        if(id == R.id.scroll_menu)
        {
            startScroll();
        }
        
        if(id == R.id.snapshot_loc_menu)
        {
            startSnapshotName();
        }
        
        // Logging is toggled from the current status. The reply goes through EXPECT_LOG_STATUS,
        // which parses it and restarts scrolling at the prompt.
        if(id == R.id.log_on_menu)
        {
            if(logging_on)
            {
                sendCommand("log -off", EXPECT_LOG_STATUS);
            }
            else
            {
                sendCommand("log -on", EXPECT_LOG_STATUS);
            }
        }
        
        // The circulator toggle's OK or ERR reply returns the parser to EXPECT_DATA, and
        // circulator_on updates from the next data row.
        if(id == R.id.circ_menu)
        {
            if(circulator_on)
            {
                sendCommand("circ -off", EXPECT_CIRC_FEEDBACK);
            }
            else
            {
                sendCommand("circ -on", EXPECT_CIRC_FEEDBACK);
            }
        }
        
        // Sent with EXPECT_DATA, so any reply other than a data row is ignored.
        if(id == R.id.wipe_menu)
        {
            sendCommand("wipe", EXPECT_DATA);
        }
        
        if(id == R.id.auto_snapshot_menu)
        {
            // Index 0 turns auto snapshot on and index 1 turns it off. The entry preselected is
            // the opposite of the current setting, so OK alone toggles it.
            String[] items = new String[] { "Turn ON", "Turn OFF" };
            
            new AlertDialog.Builder(MainIntf.this)
                .setTitle("Auto Snapshot is " + (auto_snapshot ? "ON" : "OFF"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int selected = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        Log.d(TAG,"clicked auto snapshot, selected: " + selected);
                        auto_snapshot = (selected == 0);
                        updateConnectedStatus();
                    }
                })
                .setNegativeButton("Cancel", null)
                .setSingleChoiceItems(new ArrayAdapter<String>(MainIntf.this, android.R.layout.simple_list_item_single_choice, items),
                        auto_snapshot?1:0,
                        null)
                .create()
                .show();
        }
        
        if(id == R.id.log_setup_menu)
        {
            startLogSetup();
        }
        
        if(id == R.id.setupdt_menu)
        {
            startSetupDateTime();
        }
        
        if(id == R.id.callog_menu)
        {
            startCalLog();
        }
        
        // Opens the review screen with an empty logfile extra and the serial number. pause false
        // keeps the connection open meanwhile.
        if(id == R.id.view_logs_menu)
        {
            Intent i = new Intent(this, Review.class);
            i.putExtra("logfile", "");
            i.putExtra("devsn", picked_device_sn);
            pause = false;
            startActivity(i);
        }
        
        if(id == R.id.manta_version_menu)
        {
            new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.main_version_dlg_title))
                .setMessage("Firmware ver: " + picked_device_version + "\n" +
                        "Serial no: " + picked_device_sn + "\n" +
                        "Mac addr: " + picked_device)
                .setPositiveButton("OK", null)
                .show();
        }
        
        if(id == R.id.sw_ver_menu)
        {
            String v = new String();
            try
            {
                // Takes versionName from the package manager; any failure shows unknown.
                v = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            } catch(Exception e)
            {
                v = "unknown";
            }
            
            new AlertDialog.Builder(this)
                .setTitle("Control Software Version")
                .setMessage("Version: " + v)
                .setPositiveButton("OK", null)
                .show();
        }
        
        if(id == R.id.manta_sp_menu)
        {
            startSP();
        }


        if(id == R.id.view_snapshots_menu)
        {
            startReview();
        }
        
        if(id == R.id.scan_filter_menu)
        {
            changeScanFilter(false);
        }
        
        if(id == R.id.save_location_menu)
        {
            saveLocation();
        }
        
        if(id == R.id.quit_menu)
        {
            Log.d(TAG,"calling finish()");
            finish();
        }
        
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------
    // changeScanFilter()
    //------------------------------------------------------------------------------------------------------------------
    public void changeScanFilter(boolean scan_on_ok)
    {
        // Edits the saved filter. The value is trimmed and saved only when it differs from the
        // current one. scan_on_ok, true from the scan screen button, starts a new scan at once;
        // the menu passes false and waits for the next scan.
        AlertDialog.Builder adb = new AlertDialog.Builder(this); 
        adb.setTitle("BT scan name filter");
        adb.setMessage("Clear field to display all devices\nChange will take effect on next scan");
        
        final EditText input = new EditText(this);
        adb.setView(input);
        input.setText(loadScanFilter());
        
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String new_scan_filter = input.getText().toString().trim();
                
                if (!scan_filter.equals(new_scan_filter)) {
                    scan_filter = new_scan_filter;
                    saveScanFilter(scan_filter);
                    if(scan_on_ok == true) {
                    	startScan();
                    }
                }
            }
        });
        
        adb.setNegativeButton("Cancel", null);
        adb.show();
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // saveLocation()
    //------------------------------------------------------------------------------------------------------------------
    public void saveLocation()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this); 
        adb.setTitle("Save this location");
        // Shows the coordinates to two decimals. The menu item is enabled only with a fix at most
        // 300 s old.
        adb.setMessage(String.format("LAT: %.2f, LON: %.2f", last_latitude, last_longitude));
        
        final EditText input = new EditText(this);
        adb.setView(input);
        
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s_tag = input.getText().toString();
                Log.d(TAG,"saveLocation OK pressed: " + s_tag);
                
                s_tag = s_tag.trim();
                
                // The record takes the current fix and the trimmed tag, which may be empty.
                DBHelper.LocRecord r = new DBHelper.LocRecord();
                r.lat = last_latitude;
                r.lon = last_longitude;
                r.alt = last_altitude;
                r.tag = s_tag;
                
                // Add record to DB
                dbhelper.addLocation(r);
            }
        });
        
        adb.setNegativeButton("Cancel", null);
        adb.show();
    }

    //------------------------------------------------------------------------------------------------------------------
    // calDialog()
    //------------------------------------------------------------------------------------------------------------------
    public void calDialog(boolean proceed)
    {
        // With proceed false nothing is shown. Otherwise it asks first when logging is on, and
        // either path ends in calDialogShowAlert.
        Log.i(TAG,"Calibrate menu up");

        if (proceed == false) return;

        if (logging_on) {
            new AlertDialog.Builder(this)
                    .setTitle("Proceeding with Calibration will turn off logging.  Continue?")
                    .setNegativeButton(
                            "No",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            })
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            calDialogShowAlert();
                        }
                    }).create().show();
        }
        else {
            calDialogShowAlert();
        }
    }

//------------------------------------------------------------------------------------------------------------------
// calDialogShowAlert()
//------------------------------------------------------------------------------------------------------------------
    public void calDialogShowAlert()
    {
        // The buttons are swapped from the usual order: positive is Cancel and negative starts
        // calibration. The selected position indexes sensors_list, the same list that is shown,
        // and -1 (nothing chosen) does nothing. BP_mmHg goes to the BP helper, and any other name
        // to the general calibration helper.
        new AlertDialog.Builder(this)
            .setTitle("Select parameter to calibrate")
            .setPositiveButton("Cancel", null)
            .setNegativeButton("Calibrate", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int selection = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                    Log.d(TAG,"clicked Calibrate, selected: " + selection);
                    
                    if(selection >= 0)
                    {
                        String what = sensors_list.get(selection);
                        
                        // Branch here - calibrating sensor is Blood Pressure
                        if(what.equals("BP_mmHg"))
                        {
                            startCalBP();
                        }
                        else
                        {
                            startCalibration(what);
                        }
                        
                        // logging_on is cleared at once, while the helper's start waits for the
                        // turnSpamOff confirmations.
                        logging_on = false;
                        updateConnectedStatus();
                    }
                }
            })
            .setSingleChoiceItems(new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_single_choice,
                    sensors_list), -1, null)
        .create()
        .show();
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // startCalibration()
    //------------------------------------------------------------------------------------------------------------------
    public void startCalibration(final String sensor_name_copy)
    {
        // The calibration start runs only after the scroll-off and echo-off confirmations. The
        // runnable captures the sensor name.
        turnSpamOff(new Runnable() {
            public void run() {
                cal.start(sensor_name_copy);
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    // startCalBP()
    //------------------------------------------------------------------------------------------------------------------
    public void startCalBP()
    {
        // Same stop sequence first, then the BP helper starts.
        turnSpamOff(new Runnable() {
            public void run() {
                calbp.start();
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    // startScroll()
    //------------------------------------------------------------------------------------------------------------------
    public void startScroll()
    {
        // Same stop sequence before the scroll helper starts.
        turnSpamOff(new Runnable() {
            public void run() {
                scroll.start();
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    // startFiles()
    //------------------------------------------------------------------------------------------------------------------
    public void startFiles()
    {
        // Same stop sequence before the files helper starts.
        turnSpamOff(new Runnable() {
            public void run() {
                files.start();
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    // startLogSetup()
    //------------------------------------------------------------------------------------------------------------------
    public void startLogSetup()
    {
        // Same stop sequence before the log setup helper starts.
        turnSpamOff(new Runnable() {
            public void run() {
                logsetup.start();
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    // startSnapshotName()
    //------------------------------------------------------------------------------------------------------------------
    public void startSnapshotName()
    {
        // Unlike the other starters, this one runs at once without stopping scroll.
        snapshotname.start();
    }

    //------------------------------------------------------------------------------------------------------------------
    // startSetupDateTime()
    //------------------------------------------------------------------------------------------------------------------
    public void startSetupDateTime()
    {
        // Same stop sequence before the date-time helper starts.
        turnSpamOff(new Runnable() {
            public void run() {
                setupdt.start();
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    // startCalLog()
    //------------------------------------------------------------------------------------------------------------------
    public void startCalLog()
    {
        // Same stop sequence before the cal-log helper starts.
        turnSpamOff(new Runnable() {
            public void run() {
                callog.start();
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    // startSP()
    //------------------------------------------------------------------------------------------------------------------
    public void startSP()
    {
        // Same stop sequence before sp.start runs.
        turnSpamOff(new Runnable() {
            public void run() {
                sp.start();
            }
        });
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // startReview()
    //------------------------------------------------------------------------------------------------------------------
    public void startReview()
    {
        // Scrolling is stopped first and stays stopped while the review screen is open. onResume
        // with pause false sends the scroll command again when connected.
        turnSpamOff(new Runnable() {
            public void run() {
                // Hack for debugging
                if(TORPTEST)
                {
                    picked_device_name = "eureka666";
                    picked_device_sn = "3141592653";
                }
                
                Intent i = new Intent(MainIntf.this, Review.class);
                if(picked_device_name != null)
                {
                    i.putExtra("devsn", picked_device_sn);
                }
                pause = false;
                startActivity(i);                
            }
        });
    }


    //------------------------------------------------------------------------------------------------------------------
    // loadConfig()
    //------------------------------------------------------------------------------------------------------------------
    public void loadConfig()
    {
        // Shared Preferences
        SharedPreferences settings = getSharedPreferences("Manta", Context.MODE_PRIVATE);
        // Reads scroll_interval from the named preferences file, default 2, then clamps it: 0
        // becomes 1 and 300 becomes 180.
        scroll_interval = settings.getInt("scroll_interval", 2);
        if(scroll_interval < 1)
        {
            scroll_interval = 1;
        }
        if(scroll_interval > 180)
        {
            scroll_interval = 180;
        }
    }
             
    //------------------------------------------------------------------------------------------------------------------
    // scrollCommand()
    //------------------------------------------------------------------------------------------------------------------
    public String scrollCommand()
    {
        // Example: interval 2 gives 'scr -on -t 2\r'. The carriage return is already present, so
        // sendCommand adds none.
        return "scr -on -t " + scroll_interval + "\r";
    }

    //------------------------------------------------------------------------------------------------------------------
    // sendCommandAfterPrompt()
    //------------------------------------------------------------------------------------------------------------------
    public void sendCommandAfterPrompt(String cmd, int next_state)
    {
        // Queue this command for next time we able to send commands
        Log.d(TAG,"Delayed command: " + cmd + " (" + next_state + ")");
        // Only one command can wait. A second call before the next line arrives replaces the
        // first.
        skip_prompt_cmd = cmd;
        skip_prompt_next_state = next_state;
        skip_a_prompt = true;
    }

    //------------------------------------------------------------------------------------------------------------------
    // sendCommand()
    //------------------------------------------------------------------------------------------------------------------
    public void sendCommand(String cmd, int new_state)
    {
        // Appends a carriage return when missing, so 'log' is sent as 'log\r', and keeps the
        // result for '?!' resends. Needs an open connection. A new_state of 0 or below keeps
        // comm_state as it is.
        last_sent_cmd = cmd;
        if(!last_sent_cmd.endsWith("\r")) {
            last_sent_cmd += "\r";
        }
        
        bt.write(last_sent_cmd.getBytes());
        if(new_state > 0)
        {
            comm_state = new_state;
        }
        Log.d(TAG,"sendCommand(" + cmd + ")"); 
    }

    //------------------------------------------------------------------------------------------------------------------
    // turnSpamOff()
    //------------------------------------------------------------------------------------------------------------------
    public void turnSpamOff(Runnable r)
    {
        // Stop scroll and turn log echo off, then run r
        run_on_logechoff = r;
        // First step of the stop sequence. EXPECT_SCROLL_OFF waits for 'Scroll off' and queues log
        // echo off, then EXPECT_LOGECHOOFF runs r on the UI thread. A runnable set earlier and not
        // yet run is replaced.
        sendCommand("scr -off", EXPECT_SCROLL_OFF);
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // restartScroll()
    //------------------------------------------------------------------------------------------------------------------
    public void restartScroll()
    {
        // Returns the parser to EXPECT_DATA with scrolling at the configured interval.
        sendCommand(scrollCommand(), EXPECT_DATA);
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // restartAll()
    //------------------------------------------------------------------------------------------------------------------
    public void restartAll()
    {
        // Reruns the sequence from the version query, sent at once rather than after a prompt. The
        // progress dialog closes at the end of the log status reply.
        init_progress = ProgressDialog.show(MainIntf.this, "Initializing", "Getting parameter info", true);
        sendCommand("hdr", EXPECT_MANTA_STRING);
    }

    //------------------------------------------------------------------------------------------------------------------
    // parseLogStatusLine()
    //------------------------------------------------------------------------------------------------------------------
    public void parseLogStatusLine(String line)
    {
        // Example: 'logging on, file: "L1.CSV", interval: 15 min' sets logging_on true,
        // logging_file_name L1.CSV, logging_interval 15 and logging_seconds false. With ' 30 sec'
        // instead, the seconds flag becomes true.
        int start_idx = -1;
        int end_idx = -1;
        // Any line without 'logging on' counts as off.
        if(line.contains("logging on"))
        {
            logging_on = true;
        }
        else
        {
            logging_on = false;
        }

        start_idx = line.indexOf("file: \"");
        if(start_idx >= 0)
        {
            // Seven is the length of 'file: "'. A missing file field or an unclosed quote gives an
            // empty name, which still marks the status as read.
            end_idx = line.indexOf("\"", start_idx + 7);
            if(end_idx >= 0)
            {
                logging_file_name = line.substring(start_idx + 7, end_idx);
            }
            else
            {
                logging_file_name = "";
            }
        }
        else
        {
            logging_file_name = "";
        }
        
        start_idx = line.indexOf("interval: ");
        end_idx = -1;
        logging_seconds = false;
        // ' min' is searched first, and ' sec' only when no ' min' is present.
        end_idx = line.indexOf(" min");
        if(end_idx < 0)
        {
            end_idx = line.indexOf(" sec");
            if(end_idx >= 0)
            {
                logging_seconds = true;
            }
        }
        
        try
        {
            // Ten is the length of "interval: ". A non-numeric value, or a line without the
            // interval or its unit, gives -1.
            logging_interval = Integer.parseInt(line.substring(start_idx + 10, end_idx));
        }
        catch(NumberFormatException | IndexOutOfBoundsException e)
        {
            logging_interval = -1;
        }
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // updateConnectedStatus()
    //------------------------------------------------------------------------------------------------------------------
    public void updateConnectedStatus()
    {
        // Builds two status lines: the logging status once one has been read (otherwise
        // Connected), then the snapshot file's base name with the auto setting. Example: 'Logging
        // ON  to L1.CSV (15 min)\nSnapshot: NAME (Auto OFF)', where NAME is the file name
        // upper-cased without .CSV.
        String new_status = "Connected";
        if(logging_file_name != null)
        {
            new_status = "Logging ";
            if(logging_on)
            {
                new_status += "ON ";
            }
            else
            {
                new_status += "OFF ";
            }
            new_status += " to " + logging_file_name + " (" + logging_interval + ((logging_seconds==true) ? " sec" : " min") + ")";
        }

        String ds = Review.getSnapshotFileName(this, picked_device_sn, false).getName().toUpperCase();
        if(ds.endsWith(".CSV"))
        {
            ds = ds.substring(0, ds.length() - 4);
        }

        new_status += "\nSnapshot: " + ds + " (Auto " + (auto_snapshot ? "ON" : "OFF" ) + ")";
        
        status.setText(new_status);
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // onActivityResult()
    //------------------------------------------------------------------------------------------------------------------
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + ", " + resultCode);
        
        // Only the sensors activity result is handled. RESULT_OK within the sensor states is
        // passed to sp.handleActivityResult; any other result restarts scrolling.
        if(requestCode == SENSORS_ACTIVITY_ID) {
            if(resultCode == RESULT_OK) {
                if(comm_state >= SP_FIRST_STATE && comm_state <= SP_LAST_STATE) {
                    sp.handleActivityResult(data);
                }
            } else {
                restartScroll();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // class WatchBTTimer()
    //------------------------------------------------------------------------------------------------------------------
    public class WatchBTTimer extends TimerTask
    {
        /**
         * Runs on the timer thread, so it only posts the check to theh.
         */
        public void run() {
            theh.post(new WatchBTUi());
        }
    };
    
    //------------------------------------------------------------------------------------------------------------------
    // class WatchBTUi()
    //------------------------------------------------------------------------------------------------------------------
    public class WatchBTUi implements Runnable
    {
        /**
         * Runs every 10 s on the UI thread and does nothing without a connection. Example: a last
         * read 125 s ago while connected exceeds 120000 ms, so the connection is stopped and a
         * scan starts.
         */
        public void run() {
            // Sanity reset
            if(bt == null)
            {
                return;
            }
            
            long delta_time = System.currentTimeMillis() - last_comms;
            Log.d(TAG,"watchBT tick, delta=" + delta_time);
            
            // Connected but silent for too long
            if(bt.getState() == BluetoothCommunication.STATE_CONNECTED && delta_time > MAX_BT_TIMEOUT)
            {
                // A connection that has been silent longer than MAX_BT_TIMEOUT (120 s)
                // is closed. A scan starts so the screen is not left on an empty data view.
                Log.d(TAG,"No communication in " + MAX_BT_TIMEOUT + " ms, closing connection");
                stopConnection();
                
                // There's a screen here, don't leave it...
                startScan();
            }
        }
    };
    
    //------------------------------------------------------------------------------------------------------------------
    // ScanReceiver 
    //------------------------------------------------------------------------------------------------------------------
    private class ScanReceiver extends BroadcastReceiver
    {
        /**
         * Handles two broadcasts. Each found device may become a candidate, and the end of
         * discovery either picks a device or shows the list or the empty panel.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                Log.i(TAG, "New device found");
                BluetoothDevice currentDevice = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                
                String type;
                // The bond state becomes the status part of the entry. onItemClick and the
                // automatic pick match '[Paired]' and '[Open settings to pair]' exactly, so these
                // strings must stay in step.
                switch (currentDevice.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        type = "[Open settings to pair]";
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        type = "[Paired]";
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        type = "[Pairing...]";
                        break;
                    default:
                        type = "[Unknown]";
                        break;
                }
                
                // Only mess with non-null names
                if(currentDevice.getName() != null) {
                    
                	// Filter here - must match if not empty
                	boolean keep = true;
                	// A non-empty filter keeps names that contain it, ignoring case, so filter
                	// 'ab' keeps 'XaBy'. Devices without a name are never listed.
                	if(scan_filter.length() != 0) {
                		if(currentDevice.getName().toLowerCase().indexOf(scan_filter.toLowerCase()) >= 0) {
                			keep = true;
                		} else {
                			keep = false;
                		}
                	}
                	
                	if(keep) {
	                	String artificial = currentDevice.getName() + "\n" + currentDevice.getAddress() + "\n" + type;

	                    // The same device can be reported more than once. Only the first identical
	                    // entry is kept and counted.
	                    if (!candidate_devices.contains(artificial)) {
	                        candidate_devices.add(artificial);
	                        if (type.equals("[Paired]"))
	                            paired_device_count++;
	                        Log.i(TAG, "new candidate: " + artificial);
	                    }
                	}
                }
            }

            // setVisibilities(0) hides every panel before one of three outcomes. It auto-connects
            // when there is exactly one candidate, it is paired and the scan was not manual; it
            // shows the empty panel for zero candidates; otherwise it shows the list.
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.i(TAG, "Done discovery ");
                
                // Reset the top bar
                status.setText("");
                
                if(adapter.isDiscovering())
                {
                	Log.i(TAG,"received DISCOVERY_FINISHED but adapter.isDiscovering() is true, canceling discovery anyway");
                	adapter.cancelDiscovery();			
                }

                // Hide all panels until the results are sorted out
                setVisibilities(0);
                
                Log.i(TAG, "paired_device_count = " + paired_device_count);
                Log.i(TAG, "candidate devices count: " + candidate_devices.size());
                
                // There's one result. Just go there.
                if (paired_device_count == 1 && just_scan_mode == false && candidate_devices.size() == 1) {
                	// Visits the single candidate and connects only if it is paired.
                	Iterator<String> devices = candidate_devices.iterator();
                	while (devices.hasNext()) {
                		String device = devices.next();
                		String[] detected_parts = device.split("\n");
                		if (detected_parts[2].equals("[Paired]")) {
                			picked_device = detected_parts[1];
                			picked_device_name = detected_parts[0];
                			picked_device_this_session = true;
                			checkStartBT();
                		}
                	}
                } else if (candidate_devices.size() == 0) {
                    setVisibilities(V_NO_MANTAS);
                } else {
                    // Show list
                    detectedDevices.clear();
                    // Rows show only name and status. Their order matches candidate_devices, which
                    // onItemClick relies on.
                    Iterator<String> devices = candidate_devices.iterator();
                    while (devices.hasNext()) {
                        String device = devices.next();
                        String[] detected_parts = device.split("\n");
                        String display_text = detected_parts[0];

                        display_text += "\n" + detected_parts[2];
                        detectedDevices.add(display_text);
                    }
                    results.setAdapter(detectedDevices);
                    setVisibilities(V_RESULTS);
                }
                // Reset so the next automatic scan can auto-connect again.
                just_scan_mode = false;
            }
        }
    };
}
