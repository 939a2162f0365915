package ru.valnovo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.IOException;

import ru.valnovo.R;

/**
 * Full-screen game: GameView runs the SnakeGameView loop, and this screen answers the loop's
 * messages with offers to go on, start again, send the score or leave.
 */
public class GameActivity extends Activity {
	// The game loop's messages.
	static final int GAME_OVER = 1001;
	static final int PLAYING = 1002;
	static final int PAUSED = 1003;
	// SnakeGameView's running state.
	private static final int RUNNING = 1;

	private GameView gameView;
	private AlertDialog offer;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GAME_OVER:
				showOffer(R.string.game_over_title, R.string.new_game_text, R.string.send_score_text);
				break;
			case PAUSED:
				showOffer(R.string.paused_title, R.string.continue_text, 0);
				break;
			case PLAYING:
				dismissOffer();
				break;
			}
		}
	};

	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.game_layout);
		gameView = (GameView) findViewById(R.id.game);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the game when the screen is left during play.
		gameView.getGameLoop().onTap();
	}

	@Override
	protected void onDestroy() {
		dismissOffer();
		gameView.getGameLoop().pause();
		super.onDestroy();
	}

	private void dismissOffer() {
		if (offer != null) {
			offer.dismiss();
			offer = null;
		}
	}

	/**
	 * The positive button goes on or starts again, the neutral one (when given) sends the score,
	 * the negative one leaves to the menu.
	 */
	private void showOffer(int title, int positive, int neutral) {
		if (isFinishing())
			return;
		dismissOffer();
		// The offer takes the touch that led to it, so the field never sees it end.
		SnakeGameView.touching = false;
		final boolean gameOver = neutral != 0;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setCancelable(false)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final SnakeGameView loop = gameView.getGameLoop();
						synchronized (gameView.getHolder()) {
							if (gameOver) {
								loop.resetGame();
							} else {
								loop.setState(RUNNING);
							}
						}
					}
				}).setNegativeButton(R.string.menu_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		if (gameOver)
			builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendScore();
				}
			});
		offer = builder.show();
	}

	/**
	 * Writes the field as b.png, which HighscoreActivity uploads with the score.
	 */
	private void sendScore() {
		final SnakeGameView loop = gameView.getGameLoop();
		final String screenshot;
		synchronized (gameView.getHolder()) {
			screenshot = loop.getScreenshot();
		}
		try {
			final FileOutputStream out = openFileOutput("b.png", MODE_PRIVATE);
			out.write(Base64.decode(screenshot, Base64.DEFAULT));
			out.close();
		} catch (IOException e) {
			Log.e("GameActivity", "b.png", e);
		}
		final Intent intent = new Intent(this, HighscoreActivity.class);
		intent.putExtra(HighscoreActivity.SCORES, loop.getScore());
		startActivity(intent);
	}
}
