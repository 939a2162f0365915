/*
 * Shows a global high-score list held by a ScoreHolder and, when the launching intent carries a
 * non-zero score, uploads that score first. onResume picks the path: with no score it starts a
 * "Scores load" thread that runs run(); with a score it either asks for a display name or goes
 * straight to initiateSendScore. Worker threads never touch views; they post message codes to
 * handler, which refreshes the list and the user's own row, fills the picture dialog, or shows an
 * error on the main thread. Tapping a row opens a picture dialog whose image is fetched in the
 * background. Scrolling near the end starts more loads, and the atomic running flag lets only one
 * run at a time.
 */
package ru.valnovo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.valnovo.R;
import ru.valnovo.http.ScoreHolder;
import ru.valnovo.http.ScoreHolder.Score;

public class HighscoreActivity extends Activity implements
                OnItemClickListener, Runnable, OnScrollListener {

        /**
         * Intent extra key for the score to upload, also reused as the saved-state key for the
         * selected row.
         */
        public static final String SCORES = "Scores";

        /**
         * Handler message code for an error alert; the handler reads the alert text from the
         * message data under "error_message".
         */
        public static final int ERROR_DIALOG = 1003;

        /**
         * Handler message codes posted from worker threads; their values only need to differ from
         * each other and from ERROR_DIALOG.
         */
        private static final int RELOAD_VIEW = 1001;
        private static final int UPDATE_DIALOG = 1002;
        private static final int RELOAD_VIEW_ON_ERROR = 1004;

        /**
         * Dialog ids passed to showDialog and received by onCreateDialog and onPrepareDialog.
         */
        private static final int DIALOG_IMAGE = 101;
        private static final int DIALOG_USERNAME = 102;

        private TextView name_field;
        private TextView position_field;
        private TextView scores_field;
        private ListView listGlobal;
        private ProgressBar progress;
        private ImageView imageView;
        private ScoreAdapter scoreAdapter;
        private EditText enteredName;

        /**
         * Score waiting to be uploaded; zero means nothing to send. The upload thread resets it to
         * zero, so later resumes load the list instead of uploading again.
         */
        private int score;

        private ScoreHolder scoreHolder;
        private AlertDialog imageDialog;
        /**
         * Last state reported by onScrollStateChanged; onScroll ignores callbacks while it is
         * idle.
         */
        private int listScrollState;

        /**
         * Row whose picture dialog is open; null once the dialog is cancelled. It is kept across
         * recreation through onSaveInstanceState.
         */
        private Score selectedUser;
        private SharedPreferences prefs;
        private CheckBox showDialog;

        /**
         * The handler is created with the activity on the main thread, so handleMessage runs there
         * and may update views posted from worker threads.
         */
        private final Handler handler = new Handler() {
                // The toast hint appears at most once per activity instance, on the first reload.
                private boolean toastAlreadyShown = false;

                public void handleMessage(Message msg) {
                        switch (msg.what) {
                        case RELOAD_VIEW:
                                scoreAdapter.notifyDataSetChanged();
                                Score s = scoreHolder.getUser();
                                if (s != null) {
                                        // Positions are zero-based and shown plus one, so position
                                        // 0 reads "1".
                                        position_field.setText("" + (s.position + 1));
                                        name_field.setText(s.name);
                                        scores_field.setText("" + s.score);
                                }
                                else {
                                        position_field.setText("");
                                        name_field.setText(getString(R.string.score_absent));
                                        scores_field.setText("");
                                }
                                if (!toastAlreadyShown){
                                        Toast.makeText(HighscoreActivity.this, R.string.toast_image_message, Toast.LENGTH_LONG).show();
                                        toastAlreadyShown = true;
                                }
                                break;
                        case UPDATE_DIALOG:
                                // With no row or no bitmap (the dialog was cancelled or the
                                // picture did not arrive) the dialog is closed instead of filled.
                                if (selectedUser == null || selectedUser.bitmap == null) {
                                        imageDialog.dismiss();
                                        return;
                                }
                                if (selectedUser != null) {
                                        imageView.setImageBitmap(selectedUser.bitmap);
                                        // Title is position+1, name and score joined by "|", e.g.
                                        // position 4, name "P", score 120 gives "5|P|120".
                                        imageDialog.setTitle("" + (selectedUser.position + 1) + "|" + selectedUser.name + "|" + selectedUser.score);
                                }
                                progress.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                                break;
                        case ERROR_DIALOG:
                                String str = msg.getData().getString("error_message");
                                AlertDialog dialog = new AlertDialog.Builder(HighscoreActivity.this).setTitle(R.string.error_title).
                                        setMessage(str).create();
                                dialog.show();
                                break;
                        case RELOAD_VIEW_ON_ERROR:
                                // Hides the loading indicator and replaces the loading text with
                                // the error message.
                                findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                                TextView text = (TextView) findViewById(R.id.loading_text);
                                text.setText(R.string.empty_error_message);
                                break;
                        default:
                                break;
                        }
                }
        };

        private final AtomicBoolean running = new AtomicBoolean(false);

        /**
         * Must run after setContentView; the empty view shows whenever the adapter has no rows.
         */
        private void findViews() {
                listGlobal = (ListView) findViewById(R.id.globalRecords);
                listGlobal.setEmptyView(findViewById(R.id.empty));
                position_field = (TextView) findViewById(R.id.position);
                name_field = (TextView) findViewById(R.id.name);
                scores_field = (TextView) findViewById(R.id.scores);
        }

        // Stable per-device key derived from the device id, cached in preferences
        private String getUserKey() {
                // "none" marks that no key has been stored yet.
                String username = prefs.getString("LP_user_key", "none");
                if (username.equals("none")) {
                        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        String s_deviceId = tm.getDeviceId();
                        // A name-based UUID always gives the same key for the same device id, so
                        // the user keeps one identity across runs. Without a device id the key is
                        // random, and the preferences keep it.
                        username = (s_deviceId == null ? UUID.randomUUID()
                                        : UUID.nameUUIDFromBytes(s_deviceId.getBytes())).toString();
                        // commit writes synchronously; getUserKey is called from the load and
                        // upload threads, so this write stays off the main thread.
                        Editor e = prefs.edit();
                        e.putString("LP_user_key", username);
                        e.commit();
                }
                return username;
        }

        /**
         * Uploads on a worker thread, then posts RELOAD_VIEW on success or RELOAD_VIEW_ON_ERROR on
         * failure.
         */
        private void initiateSendScore() {
            // A recreated activity gets the same intent and must not upload the score again.
            getIntent().removeExtra(SCORES);
            new Thread("Scores upload") {
                        public void run() {
                                if (sendScore())
                                        handler.sendEmptyMessage(RELOAD_VIEW);
                                else
                                        handler.sendEmptyMessage(RELOAD_VIEW_ON_ERROR);
                                // Reset after the attempt whether it succeeded or not, so the next
                                // onResume loads instead of uploading again; the value is written
                                // from the worker thread.
                                score = 0;
                        }
                }.start();
        }

        /** Called when the activity is first created. */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // Defaults to 0 when the extra is absent or was removed by initiateSendScore.
                score = getIntent().getIntExtra(SCORES, 0);

                if (savedInstanceState != null) {
                        // Brings back the row whose picture dialog was open, so onPrepareDialog
                        // can show it at once instead of the spinner.
                        selectedUser = savedInstanceState.getParcelable(SCORES);
                }

                // Window features must be requested before setContentView.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setContentView(R.layout.highscore_layout);

                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                scoreHolder = new ScoreHolder(handler, "YOUR_GAME_ID", "YOUR_GAME_PASSWORD", cm);
                scoreAdapter = new ScoreAdapter(this, scoreHolder);
                // findViews needs the content view set above, and listGlobal must be bound before
                // the listeners and adapter are attached.
                findViews();
                listGlobal.setOnItemClickListener(this);
                listGlobal.setOnScrollListener(this);
                listGlobal.setAdapter(scoreAdapter);
                // onResume, getUserKey and the name dialog all read prefs; onResume runs after
                // onCreate, so prefs is set by then.
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        @Override
        protected Dialog onCreateDialog(int id) {
                // Each dialog is built once per id; the views it creates are kept in fields that
                // onPrepareDialog, the handler and the button listeners reuse later.
                final Dialog d;
                switch (id) {
                case DIALOG_IMAGE:
                        LayoutInflater inflater = LayoutInflater.from(this);
                        View dView = inflater.inflate(R.layout.dialog_view, null);
                        imageView = (ImageView) dView.findViewById(R.id.imageView);
                        progress = (ProgressBar) dView.findViewById(R.id.loading);
                        imageDialog = new AlertDialog.Builder(this).setTitle(R.string.imageDialogTitle).setView(
                                        dView).setOnCancelListener(new OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                	// With selectedUser cleared, a picture that arrives after the
                                	// cancel takes the dismiss path in UPDATE_DIALOG.
                                	selectedUser = null;                                		
                                }
                        }).create();
                        d = imageDialog;
                        break;
                case DIALOG_USERNAME:
                        LayoutInflater inflater1 = LayoutInflater.from(this);
                        View askNameView = inflater1.inflate(R.layout.ask_name_dialog_view, null);
                        enteredName = (EditText) askNameView.findViewById(R.id.enteredName);
                        // Prefills the stored name, or a generated "User " name with a millisecond
                        // timestamp suffix.
                        enteredName.setText(prefs.getString("LP_username", "User " + System.currentTimeMillis()));
                        enteredName.selectAll();
                        enteredName.requestFocus();
                        showDialog = (CheckBox) askNameView.findViewById(R.id.showDialog);
                        d = new AlertDialog.Builder(this).setTitle(R.string.username_text).setView(
                                        askNameView).setPositiveButton(R.string.ok_text, new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        Editor editor = prefs.edit();
                                        // Blank or whitespace-only input gets a generated name;
                                        // any other input is stored as typed, untrimmed.
                                        if (enteredName.getText().toString().trim().equals("")) {
                                                editor.putString("LP_username", "User " + System.currentTimeMillis());
                                        }
                                        else {
                                                editor.putString("LP_username", enteredName.getText().toString());
                                        }
                                        // A checked box stores LP_askname as false, so later
                                        // resumes with a score upload without asking.
                                        if (showDialog.isChecked()) {
                                                editor.putBoolean("LP_askname", false);
                                        }
                                        editor.commit();
                                }
                        }).setNegativeButton(R.string.cancel_text, new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                        }).create();
                        // Dismissal follows OK, Cancel and Back alike, so the upload goes ahead in
                        // each case; after Cancel it uses whatever name was stored before.
                        d.setOnDismissListener(new OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                        // A prompt restored after recreation has no score left.
                                        if (score != 0)
                                                initiateSendScore();
                                }
                        });
                        break;
                default:
                        d = null;
                        break;
                }
                return d;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // The dialog opens before the fetch; the picture is loaded on a worker thread, and
                // UPDATE_DIALOG then reads selectedUser.bitmap.
                showDialog(DIALOG_IMAGE);
                selectedUser = scoreHolder.getItem(position);
                new Thread("getPicture") {
                        public void run() {
                                scoreHolder.getPicture(position);
                                handler.sendEmptyMessage(UPDATE_DIALOG);
                        }
                }.start();
        }

        @Override
        protected void onPrepareDialog(int id, Dialog dialog) {
                switch (id) {
                case DIALOG_IMAGE:
                        if (selectedUser != null) {
                                imageView.setImageBitmap(selectedUser.bitmap);
                                imageDialog.setTitle(""	+ (selectedUser.position + 1) + "|" + selectedUser.name + "|" + selectedUser.score);
                                progress.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                        }
                        else {
                                imageDialog.setTitle(getString(R.string.imageDialogTitle));
                                progress.setVisibility(View.VISIBLE);
                                imageView.setVisibility(View.GONE);
                        }
                        break;
                }
        }

        @Override
        protected void onResume() {
                super.onResume();
                // With no pending score only the list is loaded; otherwise the upload path runs,
                // after the name prompt if one is shown.
                if (score == 0)
                        new Thread(this, "Scores load").start();
                else {
                        // LP_askname defaults to true, so the prompt appears until the user checks
                        // the box.
                        boolean askName = prefs.getBoolean("LP_askname", true);
                        if (askName) {
                                showDialog(DIALOG_USERNAME);
                        } else {
                                initiateSendScore();
                        }
                }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                // Saved only when set; onCreate then reads null back from the bundle when nothing
                // was stored.
                if (selectedUser != null)
                        outState.putParcelable(SCORES, selectedUser);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more while the user is scrolling and the last visible row is within one of
                // the end, e.g. 20 rows, first visible 12, 7 visible: 12+7=19 >= 19 triggers.
                // Repeated callbacks start extra threads, but run() drops them while a load is
                // running.
                if ((listScrollState != OnScrollListener.SCROLL_STATE_IDLE) && (scoreAdapter != null)
                                && (firstVisibleItem + visibleItemCount >= scoreAdapter.getCount() - 1)) {
                        new Thread(this, "Scores load").start();
                }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
                listScrollState = scrollState;
        }

        @Override
        protected void onStop() {
                super.onStop();
                // The connection is closed on stop; the next onResume starts a fresh load or
                // upload.
                if (scoreHolder != null)
                        scoreHolder.closeConnection();
        }

        @Override
        public void run() {
                if (running.compareAndSet(false, true)) {
                        // Loads rows for this device's key; RELOAD_VIEW then refreshes the list
                        // and the user's own row on the main thread.
                        scoreAdapter.getData(getUserKey());
                        handler.sendEmptyMessage(RELOAD_VIEW);
                        running.set(false);
                }
        }

        /**
         * Runs on the upload thread. It posts the device key, the stored display name (default
         * "User"), the score and the app-private file b.png. The file is deleted whatever the
         * result, so one picture is offered at most once.
         */
        private boolean sendScore() {
                String username = getUserKey();
                String viewName = prefs.getString("LP_username", "User");
                boolean result;
                result = scoreHolder.postScore(username, viewName, score, getFileStreamPath("b.png"));
                deleteFile("b.png");
                return result;
        }
}
