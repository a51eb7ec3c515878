/*
 * Runs one snakes-and-ladders match on a GameBoard in one of four modes: against the computer, two
 * players on one device, over the LAN game server, or in an online room. A dice tap or a received
 * MOVE command goes to rollDice, which animates the dice and then moves the current player's coin
 * through updateBoard. GameBoard reports new positions through gameHandler, which plays ladder or
 * snake sounds or calls nextTurn. nextTurn checks for a winner, passes the turn unless a 6 was
 * rolled, and then re-enables the dice or schedules a computer roll. Every step reads and writes
 * the shared fields currentTurn, localPlayerNumber, canRoll and the two coin positions.
 */
package com.valvador.snakesandladderslan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.g;
import com.google.android.gms.games.multiplayer.realtime.h;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valvador.board.GameBoard;
import com.valvador.customdialogs.QuitConfirmationDialog;
import com.valvador.customdialogs.WaitingRoomDialog;
import com.valvador.servicedata.GameData;
import com.valvador.servicedata.LanGameCommand;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Also passed as the room listener in newRoomBuilder, cast to two of its interfaces; the
 * one-letter overrides further down belong to those interfaces and mostly log and forward to
 * roomDialog or store currentRoom.
 */
public class GamePage extends Activity implements
		com.google.android.gms.games.multiplayer.realtime.a, g, h {
	/**
	 * Set once in onCreate from the "GameMode" intent extra; LAN_GAME and ONLINE_GAME exchange
	 * commands through sendCommand, the other two stay on this device.
	 */
	enum GameMode {
		SINGLE_PLAYER, TWO_PLAYER, LAN_GAME, ONLINE_GAME
	}

	GameBoard board;
	GameMode gameMode;

	private Tracker tracker;
	private String matchLabel;
	private long matchStartTime;
	ImageView diceImage;
	TextView turnText;
	private WaitingRoomDialog roomDialog;
	ProgressDialog progressDialog;
	ProgressDialog waitDialog;
	SoundPool soundPool;
	boolean gameActive = true;

	// Turn timer, not used
	CountDownTimer turnTimer = null;

	/**
	 * Indices: 0 rolling dice, 1 win, 2 lose, 3 ladder, 4 snake; filled in onCreate in that order.
	 */
	int[] soundIds = new int[5];
	/**
	 * Always 1 or 2; updateBoard moves the blue coin on 1 and the green coin otherwise.
	 */
	int currentTurn = 1;
	/**
	 * Flipped by each LAN restartMatch so the opening turn alternates between rematches.
	 */
	int lanStartingPlayer = 1;
	/**
	 * The player number this device controls; it stays 1 in single-player, so turn 2 is the
	 * computer's, and two-player mode never consults it for enabling the dice.
	 */
	int localPlayerNumber = 1;
	/**
	 * Last finished roll, written in DiceRollTask.onPostExecute; nextTurn reads it to grant an
	 * extra turn on 6.
	 */
	int bluePosition, greenPosition, diceValue;
	/**
	 * 30 for the small board, 100 for the big one; checkWinner needs an exact match.
	 */
	private int winPosition;
	/**
	 * The real gate for dice taps; the alpha animations in enable/disableRolling are only visual.
	 */
	boolean canRoll = true;
	/**
	 * Either 100 or 0, toggled by btnVolumeClick and passed to every SoundPool.play call.
	 */
	int volume = 100;
	private Handler clientMessageHandler;
	/**
	 * One shared instance, so startBlinking and stopBlinking act on the same animation.
	 */
	Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
	/**
	 * Replaced by several room callbacks; sendToPeers and onStop read the latest value.
	 */
	Room currentRoom = null;
	/**
	 * Request codes that onActivityResult tells apart, next to the literal codes 10002 and 1221.
	 */
	private int selectPlayersRequest = 1222;
	private int inboxRequest = 1223;
	private boolean onlineFriendMode = false;
	private boolean onlineInviteMode = false;
	private boolean onlineFlowStarted = false;
	/**
	 * Set in initRoomGame; sendToPeers skips the participant with this id.
	 */
	private String localPlayerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_page);
		// Assumes the application object is a SnakesAndLadders instance; the cast throws
		// otherwise.
		tracker = ((SnakesAndLadders) getApplication()).getTracker();

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// Both coins start on square 1, and restartMatch resets them to 1 again.
		greenPosition = 1;
		bluePosition = 1;

		// Handler used by GameBoard as to communicate positon of users back.
		Handler gameHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Both positions are copied on every message, whatever msg.what is, so the fields
				// always mirror the board.
				bluePosition = msg.getData().getInt("blueMoved");
				greenPosition = msg.getData().getInt("greenMoved");

				// 1: ladder hit, 2: snake hit
				switch (msg.what) {
				case 1:
					soundPool.play(soundIds[3], volume, volume, 1, 0, 1f);
					break;
				case 2:
					soundPool.play(soundIds[4], volume, volume, 1, 0, 1f);
					break;
				default:
					nextTurn();
					break;
				}
			}
		};

		// Get the size of board
		String boardSize = getIntent().getStringExtra("BoardSize");
		// compareTo(...) == 0 acts as equals; the board receives 102 for "small" and 101 for
		// "big".
		if (boardSize.compareTo("small") == 0) {
			winPosition = 30;
			board = new GameBoard(this, gameHandler, 102);
		} else if (boardSize.compareTo("big") == 0) {
			winPosition = 100;
			board = new GameBoard(this, gameHandler, 101);
		}

		// Initialize middle layout for board
		LinearLayout layout = (LinearLayout) findViewById(R.id.middleLayout);
		// Raises the board layout above its siblings.
		layout.bringToFront();
		layout.addView(board, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// Initialize names
		TextView txtPlayerOne = (TextView) findViewById(R.id.txtPlayerOneName);
		TextView txtPlayertwo = (TextView) findViewById(R.id.txtPlayertwoName);
		txtPlayerOne.setText(getIntent().getStringExtra("PlayerOneName"));
		txtPlayertwo.setText(getIntent().getStringExtra("PlayerTwoName"));

		// Load sounds
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		soundIds[0] = soundPool.load(this, R.raw.rollingdice, 1);
		soundIds[1] = soundPool.load(this, R.raw.winning_sound_effect, 1);
		soundIds[2] = soundPool.load(this, R.raw.losing_sound_effect, 1);
		soundIds[3] = soundPool.load(this, R.raw.ladder_hit_sound_effect, 1);
		soundIds[4] = soundPool.load(this, R.raw.snake_hit_sound_effect, 1);

		// Dice click handler
		diceImage = (ImageView) findViewById(R.id.imgDice);
		diceImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// canRoll is cleared right away, so taps during the roughly three-second animation
				// cannot start a second roll.
				if (canRoll) {
					disableRolling();

					Random rand = new Random();

					// nextInt(6) yields 0 to 5, so toRoll is 1 to 6.
					int toRoll = rand.nextInt(6) + 1;

					// The value is sent before the local roll, so both devices animate the same
					// number; in LAN the dice is only enabled on the local turn, which is why no
					// turn check is needed there.
					if (gameMode == GameMode.LAN_GAME
							|| (gameMode == GameMode.ONLINE_GAME && currentTurn == localPlayerNumber)) {
						sendCommand(LanGameCommand.MOVE, Integer.toString(toRoll));
					}

					rollDice(toRoll);
				}

			}
		});

		// Handler for networked games, used when commands are received from
		// the other player
		clientMessageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				String jsonString = msg.getData().getString("ClientMessage");

				if (jsonString == null) {
					return;
				}

				if (jsonString.length() == 0) {
					return;
				}

				handleGameData(jsonString);
			}
		};

		// Highligh first player turn
		highlightTurn(1);

		// Get game mode
		String gameModeString = getIntent().getStringExtra("GameMode");
		if (gameModeString.equals("SinglePlayer")) {
			matchLabel = gameModeString + boardSize;
			gameMode = GameMode.SINGLE_PLAYER;
		} else if (gameModeString.equals("TwoPlayer")) {
			matchLabel = gameModeString + boardSize;
			gameMode = GameMode.TWO_PLAYER;
		} else if (gameModeString.equals("LanGame")) {
			gameMode = GameMode.LAN_GAME;
			// Get ready to receive messages
			AppState.getInstance().getGameServer()
					.listen(clientMessageHandler);

			// Is current user server or client
			String configType = getIntent().getStringExtra("I_Am");
			// The client plays as player 2 and starts with the dice disabled; the server, as
			// player 1, rolls first.
			if (configType.equals("Client")) {
				localPlayerNumber = 2;
				disableRolling();
			} else {
				localPlayerNumber = 1;
			}
			matchLabel = gameModeString + configType;
		} else if (gameModeString.contains("Online")) {
			matchLabel = gameModeString;
			gameMode = GameMode.ONLINE_GAME;
			if (gameModeString.equals("Online_Friend")) {
				onlineFriendMode = true;
			} else if (gameModeString.equals("Online_CheckInvite")) {
				onlineInviteMode = true;
			}

			// The dice stays disabled until initRoomGame decides which player this device is.
			disableRolling();
			txtPlayerOne.setText("Waiting for player");
			txtPlayertwo.setText("Waiting for player");
		}

		if (gameMode != GameMode.ONLINE_GAME) {
			Toast.makeText(getApplicationContext(), "Tap on dice to play.",
					Toast.LENGTH_LONG).show();
		}

		// Initialize turn notifier ('Your Turn' text).
		turnText = (TextView) findViewById(R.id.txtYourTurn);
		// turnText must be assigned before this call, because stopBlinking hides it.
		stopBlinking();

		// Create analytics screen view
		tracker.setScreenName(matchLabel);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onStart() {
		Log.d("GamePage", "onStart Called");
		super.onStart();
		// When getApiClient().d() returns false, signIn is called; otherwise the online flow
		// starts directly.
		if (gameMode == GameMode.ONLINE_GAME) {
			if (!AppState.getInstance().getSignInHelper().getApiClient()
					.d()) {
				AppState.getInstance().getSignInHelper().signIn(this);
			} else {
				startOnlineFlow();
			}
		}
	}

	private void startOnlineFlow() {
		// Once per page: the picker, inbox or auto-match room is not asked for again on a later
		// start.
		if (onlineFlowStarted) {
			return;
		}
		// The flag is set before branching, so a second onStart never launches another picker,
		// inbox or room.
		onlineFlowStarted = true;
		if (onlineFriendMode) {
			selectPlayers();
		} else if (onlineInviteMode) {
			openInvitationInbox();
		} else {
			createRoom();
		}
	}

	@Override
	protected void onStop() {
		Log.d("GamePage", "onStop Called");
		super.onStop();
		// With a room known and getApiClient().d() true, the room id from currentRoom.b() is
		// passed to Games.m.a and the page finishes, so an online match ends when the page stops.
		if (currentRoom != null) {
			if (AppState.getInstance().getSignInHelper().getApiClient()
					.d()) {
				Games.m.a(AppState.getInstance().getSignInHelper()
						.getApiClient(), this, currentRoom.b());
				finish();
			}
		}
		// Undoes the keep-screen-on flag added while creating or joining a room.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		Log.d("GamePage", "onDestroy Called");

		// Only LAN games hold a game server connection to close; the sound pool is released in
		// every mode.
		if (gameMode == GameMode.LAN_GAME) {
			AppState.getInstance().getGameServer().disconnect();
		}
		soundPool.release();

		super.onDestroy();
	}

	/**
	 * In LAN games the restart is a request: the other device answers through askRematch, and its
	 * "Yes" reaches handleGameData, which calls restartMatch and dismisses waitDialog. Every other
	 * mode restarts at once.
	 */
	public void OnRestartBtnClick(View view) {
		if (gameMode == GameMode.LAN_GAME) {
			// Rematch Request
			waitDialog = new ProgressDialog(this);
			waitDialog.setMessage("Waiting for confirmation...");
			waitDialog.setCanceledOnTouchOutside(false);
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Log.i("GamePage", "Progress dialog cancelled");
				}
			});
			waitDialog.show();
			sendCommand(LanGameCommand.REMATCH, "Rematch?");
		} else {
			restartMatch();
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back never closes the page directly; a RESULT_OK for request
		// 1221 in onActivityResult sends the quit and goes home.
		startActivityForResult(new Intent(this, QuitConfirmationDialog.class),
				1221);
		return;
	}

	@Override
	protected void onResume() {
		Log.d("GamePage", "onResume Called");
		super.onResume();
		board.onGameEnd();
	}

	@Override
	protected void onPause() {
		Log.d("GamePage", "onPause Called");
		super.onPause();
		board.onTurnEnd();
	}

	/**
	 * Called from gameHandler after a move completes. Example: in single-player, player 1 rolls a
	 * 4 with no win, so currentTurn becomes 2; that is not the local player, so
	 * scheduleComputerRoll runs, and its finished roll brings the turn back to 1 and re-enables
	 * the dice.
	 */
	void nextTurn() {
		// A win stops the turn logic here, leaving the dice disabled by checkWinner.
		if (checkWinner() == false) {
			// A 6 keeps currentTurn unchanged, so the same player rolls again.
			if (diceValue != 6) {
				currentTurn = switchTurn(currentTurn);
			} else {
				Toast.makeText(getApplicationContext(), "Play again",
						Toast.LENGTH_SHORT).show();
			}

			if (gameMode == GameMode.LAN_GAME
					|| gameMode == GameMode.ONLINE_GAME) {
				if (localPlayerNumber == currentTurn)
					startBlinking();
				else
					stopBlinking();
			}

			// In two-player mode the dice is always re-enabled. In LAN and online games the remote
			// player's turn falls to scheduleComputerRoll, which returns at once, so the dice
			// stays disabled until their MOVE arrives.
			if (gameMode == GameMode.TWO_PLAYER
					|| localPlayerNumber == currentTurn) {
				enableRolling();
			} else {
				scheduleComputerRoll();
			}
		}
	}

	void showMessage(String message) {
		// isFinishing guards against showing a dialog on a closing activity; the dialog can only
		// be left through OK, which goes home.
		if (!isFinishing()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setMessage(message).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							leaveToHome();
						}
					});

			AlertDialog quitDialog = dialog.create();

			quitDialog.show();
		}
	}

	/**
	 * Flips 1 to 2; any other value becomes 1. It also moves the turn highlight to the new player.
	 */
	int switchTurn(int turn) {
		int newTurn = 1;

		if (turn == 1) {
			newTurn = 2;
		} else {
			newTurn = 1;
		}

		highlightTurn(newTurn);
		return newTurn;
	}

	void scheduleComputerRoll() {
		// Only single-player mode on player 2's turn rolls for the computer.
		if (localPlayerNumber == currentTurn
				|| gameMode != GameMode.SINGLE_PLAYER) {
			return;
		}

		class ComputerRollTask extends AsyncTask<Void, Integer, Void> {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Waits 1 second off the main thread; onPostExecute then rolls on the main
					// thread while canRoll stays false.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Random rand = new Random();
				int toRoll = rand.nextInt(6) + 1;
				rollDice(toRoll);
			}
		}

		ComputerRollTask task = new ComputerRollTask();
		task.execute();
	}

	/**
	 * The animation runs in the background, but the shown result is always the given toRoll, never
	 * one of the random frames.
	 */
	void rollDice(int toRoll) {
		class DiceRollTask extends AsyncTask<Void, Integer, Integer> {

			ImageView imgDice;
			int toRoll;

			public DiceRollTask(ImageView imageDice, int rollNumber) {
				this.imgDice = imageDice;
				this.toRoll = rollNumber;
			}

			@Override
			protected Integer doInBackground(Void... param) {

				Random rand = new Random();
				// The delay starts at 50 ms and grows by 20 ms per frame: 50, 70, ... up to 330
				// ms, about 2850 ms in total over 15 frames.
				int animationFrames = 15;
				int animationSpeed = 50;
				for (int i = 0; i < animationFrames; i++) {
					publishProgress(rand.nextInt(5) + 1);
					try {
						Thread.sleep(animationSpeed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					animationSpeed += 20;
				}

				return toRoll;
			}

			void showDiceFace(int diceValue) {
				// Values outside 1 to 6 leave the current image unchanged.
				switch (diceValue) {
				case 1:
					imgDice.setImageResource(R.drawable.dice1);
					break;
				case 2:
					imgDice.setImageResource(R.drawable.dice2);
					break;
				case 3:
					imgDice.setImageResource(R.drawable.dice3);
					break;
				case 4:
					imgDice.setImageResource(R.drawable.dice4);
					break;
				case 5:
					imgDice.setImageResource(R.drawable.dice5);
					break;
				case 6:
					imgDice.setImageResource(R.drawable.dice6);
					break;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				showDiceFace(result);
				// diceValue has to be written before updateBoard, because the resulting move leads
				// to nextTurn, which reads it.
				diceValue = result;
				updateBoard(diceValue);
			}

			protected void onProgressUpdate(Integer... progress) {
				showDiceFace(progress[0]);

			}

			protected void onPreExecute() {
				super.onPreExecute();
				// Put sound of 'rolling dice' when dice rolls.
				soundPool.play(soundIds[0], volume, volume, 1, 0, 1f);
			}

		}

		DiceRollTask diceTask = new DiceRollTask(diceImage, toRoll);
		diceTask.execute();
	}

	void disableRolling() {
		canRoll = false;
		AlphaAnimation alpha = new AlphaAnimation(1, .5f);// from completely
															// opaque to 50%
															// opaque
		alpha.setDuration(500);
		// setFillAfter keeps the dice dimmed after the 500 ms fade finishes.
		alpha.setFillAfter(true);

		diceImage.startAnimation(alpha);
	}

	void enableRolling() {
		canRoll = true;
		AlphaAnimation alpha = new AlphaAnimation(.5f, 1);// from 50% opaque
															// to completely
															// opaque
		alpha.setDuration(500);
		alpha.setFillAfter(true);
		diceImage.startAnimation(alpha);
	}

	void highlightTurn(int whose) {
		// 1 shows player one's circle; any other value shows player two's.
		if (whose == 1) {
			TextView turnCircle = (TextView) findViewById(R.id.playerOneTurnCircle);
			turnCircle.setVisibility(View.VISIBLE);

			turnCircle = (TextView) findViewById(R.id.playerTwoTurnCircle);
			turnCircle.setVisibility(View.INVISIBLE);
		} else {
			TextView turnCircle = (TextView) findViewById(R.id.playerOneTurnCircle);
			turnCircle.setVisibility(View.INVISIBLE);
			turnCircle = (TextView) findViewById(R.id.playerTwoTurnCircle);
			turnCircle.setVisibility(View.VISIBLE);
		}
	}

	void updateBoard(int dice) {
		// GameBoard performs the move and reports the new positions back through gameHandler.
		if (currentTurn == 1) {
			board.moveBlue(dice);
		} else {
			board.moveGreen(dice);
		}
	}

	/**
	 * Shown when a "Rematch?" request arrives. "Yes" is sent before the local restart, so the
	 * requester restarts too, and both devices call restartMatch once; "No" makes the requester
	 * show that the opponent left.
	 */
	void askRematch() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					sendCommand(LanGameCommand.REMATCH, "Yes");
					restartMatch();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					sendCommand(LanGameCommand.REMATCH, "No");
					leaveToHome();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Rematch?")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	}

	void notifyOpponentLeft() {
		showMessage("Oponent left the game.");
	}

	/**
	 * In LAN games the starting player alternates on each rematch: first 2, then 1, and so on.
	 * Both devices start with lanStartingPlayer 1 and both call this once per accepted rematch,
	 * which keeps them in step. Only the device whose player starts gets the dice.
	 */
	void restartMatch() {
		matchStartTime = System.currentTimeMillis();
		board.resetCoins();
		bluePosition = 1;
		greenPosition = 1;
		// Non-LAN modes always restart with player 1.
		currentTurn = 1;
		if (gameMode == GameMode.LAN_GAME) {
			if (lanStartingPlayer == 1) {
				lanStartingPlayer = 2;
				currentTurn = 2;
			} else {
				lanStartingPlayer = 1;
				currentTurn = 1;
			}
		}
		// Only LAN disables the dice here; single-player, two-player and online matches restart
		// with it enabled. Example: on the first LAN rematch currentTurn becomes 2, so the server
		// (player 1) is dimmed and the client (player 2) may roll.
		if (gameMode == GameMode.LAN_GAME && currentTurn != localPlayerNumber) {
			disableRolling();
		} else {
			enableRolling();
		}
		if (this.waitDialog != null)
			this.waitDialog.dismiss();
		highlightTurn(currentTurn);
		// Marks the match as running again, so leaving now counts as incomplete.
		gameActive = true;
	}

	void sendQuit() {
		// Only LAN opponents are told about a quit.
		if (gameMode == GameMode.LAN_GAME) {
			sendCommand(LanGameCommand.QUIT_GAME, "Gone");
		}
	}

	void leaveToHome() {
		// gameActive is cleared by checkWinner, so only unfinished matches are recorded as
		// incomplete.
		if (gameActive) {
			tracker.send(new HitBuilders.EventBuilder()
					.a("Match").b("Match Incomplete").c("Match Incomplete").a(1L)
					.a());
		}

		// go to home
		Intent intentHome = new Intent(getApplicationContext(), HomePage.class);
		// CLEAR_TOP closes the activities above HomePage, this page among them, when HomePage is
		// already in the task.
		intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intentHome);
	}

	boolean checkWinner() {
		boolean winnerFound = false;

		// Runs right after a move and before the turn passes, so currentTurn is still the player
		// who moved.
		if (bluePosition == winPosition || greenPosition == winPosition) {
			winnerFound = true;
		}

		if (winnerFound) {
			if (gameMode == GameMode.SINGLE_PLAYER
					|| gameMode == GameMode.LAN_GAME
					|| gameMode == GameMode.ONLINE_GAME) {
				// In single-player, localPlayerNumber stays 1, so a computer win shows "You lose".
				if (currentTurn == localPlayerNumber) {
					soundPool.play(soundIds[1], volume, volume, 1, 0, 1f);
					showMessage("You win");
				} else {
					soundPool.play(soundIds[2], volume, volume, 1, 0, 1f);
					showMessage("You lose");
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"Player " + currentTurn + " wins.", Toast.LENGTH_LONG)
						.show();
			}

			// Record completed match
			tracker.send(new HitBuilders.EventBuilder()
					.a("Match").b("Match Completed").c("Match Completed").a(1L)
					.a());

			// The dice stays disabled and gameActive is false until restartMatch runs.
			disableRolling();
			gameActive = false;
		}

		return winnerFound;
	}

	// On click handler for sound image.
	public void btnVolumeClick(View v) {
		ImageButton btnVolume = (ImageButton) findViewById(R.id.btnVolume);

		if (volume == 100) {
			volume = 0;
			btnVolume.setBackgroundResource(R.drawable.sound_mute);
		} else {
			volume = 100;
			btnVolume.setBackgroundResource(R.drawable.sound_unmute);
		}
	}

	// Creates game (Call onRoomCreated handler on success/fail)
	private void createRoom() {
		// auto-match criteria to invite one random automatch opponent.
		int minAutoMatchPlayers = 1;
		// Minimum and maximum are both 1, so exactly one automatched opponent is sought.
		int maxAutoMatchPlayers = 1;
		Bundle am = RoomConfig.a(minAutoMatchPlayers, maxAutoMatchPlayers, 0L);

		// build the room config:
		RoomConfig.Builder roomConfigBuilder = newRoomBuilder();
		// The criteria bundle is attached to a builder that already has this activity registered
		// as its listener.
		roomConfigBuilder.a(am);
		RoomConfig roomConfig = roomConfigBuilder.a();

		// create room:
		Games.m.a(AppState.getInstance().getSignInHelper()
				.getApiClient(), roomConfig);

		// prevent screen from sleeping during handshake
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// show progress
		showProgressDialog("Creating room...");
	}

	// Invite players
	private void selectPlayers() {
		// Games.m.a(client, 1, 1) supplies the Intent; its result comes back under
		// selectPlayersRequest.
		startActivityForResult(Games.m.a(AppState.getInstance()
				.getSignInHelper().getApiClient(), 1, 1), selectPlayersRequest);
	}

	// Inbox
	private void openInvitationInbox() {
		Intent intent = Games.k
				.a(AppState.getInstance().getSignInHelper().getApiClient());
		// The result comes back under inboxRequest, and an accepted invitation goes to
		// joinInvitation.
		startActivityForResult(intent, inboxRequest);
	}

	private RoomConfig.Builder newRoomBuilder() {
		// Every room this page creates or joins uses the same listener, this activity, so all room
		// events arrive in the overrides below.
		return RoomConfig.a(this)
				.a((com.google.android.gms.games.multiplayer.realtime.a) this)
				.a((g) this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// handle activity results
		if (AppState.getInstance().getSignInHelper().getApiClient()
				.d()) {
			AppState.getInstance().getSignInHelper().onActivityResult(requestCode, resultCode,
					intent);
		}

		// Request 10002: OK starts the match; cancel or result 10005 goes home, and a cancel also
		// records a search-canceled event.
		if (requestCode == 10002) {
			if (resultCode == Activity.RESULT_OK) {
				// play game
				initRoomGame();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// quit
				leaveToHome();
				tracker.send(new HitBuilders.EventBuilder()
						.a("Online Player Search")
						.b("Search Canceled").c("No player found").a(1L)
						.a());
			} else if (resultCode == 10005) {
				leaveToHome();
			}
		} else if (requestCode == selectPlayersRequest) {
			Log.d("GamePage", "RC_SELECT_PLAYERS");
			// pick players to invite
			if (resultCode == Activity.RESULT_OK) {

				// get selected players
				ArrayList<String> invitees = intent
						.getStringArrayListExtra("players");
				int minAutoMatchPlayers = intent.getIntExtra(
						"min_automatch_players", 0);
				int maxAutoMatchPlayers = intent.getIntExtra(
						"max_automatch_players", 0);

				Bundle autoMatchCriteria = null;

				// Auto-match criteria are added only when the picker asked for at least one
				// automatched player; the invitees are always set.
				if (minAutoMatchPlayers > 0) {
					autoMatchCriteria = RoomConfig.a(minAutoMatchPlayers,
							maxAutoMatchPlayers, 0L);
				}

				RoomConfig.Builder roomBuilder = newRoomBuilder();

				roomBuilder.a(invitees);

				if (autoMatchCriteria != null) {
					roomBuilder.a(autoMatchCriteria);
				}

				// build room
				RoomConfig roomConfig = roomBuilder.a();
				Games.m.a(AppState.getInstance().getSignInHelper()
						.getApiClient(), roomConfig);

				// show progress
				showProgressDialog("Creating room.");

				// prevent screen from sleeping during handshake
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				// quit
				leaveToHome();
			}
		} else if (requestCode == inboxRequest) {
			Log.d("GamePage", "RC_INVITATION_INBOX");
			// pickup invited room
			if (resultCode == Activity.RESULT_OK) {
				// get activity results
				Bundle extras = intent.getExtras();

				// get invitation
				Invitation invitation = extras.getParcelable("invitation");

				// join room
				joinInvitation(invitation.e());
			} else {
				// quit
				leaveToHome();
			}
		} else if (requestCode == 1221) {
			// Request 1221 comes from onBackPressed; only a confirmed quit notifies the LAN
			// opponent and leaves.
			if (resultCode == Activity.RESULT_OK) {
				sendQuit();
				leaveToHome();
			}
		}
	}

	// Join room
	private void joinInvitation(String invitationId) {
		// debug
		Log.d("GamePage", "Invitation id is:" + invitationId);

		// accept invitation:
		RoomConfig.Builder roomConfigBuilder = newRoomBuilder();
		roomConfigBuilder.a(invitationId);
		RoomConfig roomConfig = roomConfigBuilder.a();
		// Unlike createRoom, this uses Games.m.b with the invitation-based config.
		Games.m.b(AppState.getInstance()
				.getSignInHelper().getApiClient(), roomConfig);

		// prevent screen from sleeping during handshake
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// show progress
		showProgressDialog("Joining room...");
	}

	@Override
	public void a(String participantId) {
		Log.d("GamePage", "onP2PConnected Called");
		// roomDialog exists only after a successful a(int, Room) or b(int, Room), so earlier
		// events are dropped.
		if (roomDialog != null) {
			roomDialog.onP2PConnected(participantId);
		}
	}

	@Override
	public void b(String participantId) {
		Log.d("GamePage", "onP2PDisconnected Called");
	}

	@Override
	public void b(Room rm, List<String> participantIds) {
		Log.d("GamePage", "onPeerDeclined Called");
	}

	@Override
	public void a(Room rm, List<String> participantIds) {
		Log.d("GamePage", "onPeerInvitedToRoom Called");
	}

	@Override
	public void c(Room rm, List<String> participantIds) {
		Log.d("GamePage", "onPeerJoined Called");
		if (roomDialog != null) {
			roomDialog.onPeersJoined(rm, participantIds);
		}
	}

	@Override
	public void d(Room rm, List<String> participantIds) {
		Log.d("GamePage", "onPeerLeft Called");
	}

	@Override
	public void c(Room room) {
		Log.d("GamePage", "onConnectedToRoom Called");

		if (roomDialog != null) {
			roomDialog.onConnectedToRoom(room);
		}
	}

	@Override
	public void d(Room room) {
		Log.d("GamePage", "onDisconnectedFromRoom Called");
		// Any disconnect shows the message, and its OK button goes home.
		showMessage("Opponent left the game.");
	}

	@Override
	public void e(Room room, List<String> participantIds) {
		Log.d("GamePage", "onPeersConnected Called");
		// Stores the room so later sends through sendToPeers use it.
		currentRoom = room;
		if (roomDialog != null) {
			roomDialog.onPeersConnected(room, participantIds);
		}
	}

	@Override
	public void f(Room rm, List<String> participantIds) {
		Log.d("GamePage", "onPeersDisconnected Called");
		currentRoom = rm;
	}

	@Override
	public void b(Room room) {
		Log.d("GamePage", "onRoomAutoMatching Called");
		currentRoom = room;
	}

	@Override
	public void a(Room room) {
		Log.d("GamePage", "onRoomConnecting Called");
		currentRoom = room;
		if (roomDialog != null) {
			roomDialog.onRoomConnecting(room);
		}
	}

	@Override
	public void a(int statusCode, Room room) {
		Log.d("GamePage", "onRoomCreated Called");
		// A nonzero status only clears the keep-screen-on flag. On zero, the waiting dialog is
		// shown only while getApiClient().d() holds, and cancelling it goes home.
		if (statusCode != 0) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			if (AppState.getInstance().getSignInHelper().getApiClient()
					.d()) {
				roomDialog = new WaitingRoomDialog(this);
				roomDialog.populateFromRoom(room);
				roomDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								leaveToHome();
							}
						});
				roomDialog.show();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	@Override
	public void b(int statusCode, Room room) {
		Log.d("GamePage", "onJoinedRoom Called");
		// Same handling as a(int, Room), but without the getApiClient().d() check.
		if (statusCode == 0) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			roomDialog = new WaitingRoomDialog(this);
			roomDialog.populateFromRoom(room);
			roomDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							leaveToHome();
						}
					});
			roomDialog.show();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void a(int statusCode, String roomId) {
		Log.d("GamePage", "onLeftRoom Called");
	}

	@Override
	public void a(RealTimeMessage message) {
		Log.d("GamePage", "Realtime Message Received.");

		byte[] buf = message.a();

		String received = null;
		try {
			// Decoded into a string and posted to clientMessageHandler, so handleGameData runs on
			// the main thread; if decoding fails, received stays null and the handler drops it.
			received = new String(buf, "US-ASCII");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		Bundle dataBundle = new Bundle();
		dataBundle.putString("ClientMessage", received);
		Message msg = new Message();
		msg.setData(dataBundle);
		clientMessageHandler.sendMessage(msg);
	}

	@Override
	public void c(int statusCode, Room room) {
		Log.d("GamePage", "onRoomConnected Called");
		// On success the waiting dialog closes and player numbers are assigned; if roomDialog was
		// never created, initRoomGame is not called here.
		if (statusCode != 0) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			if (roomDialog != null) {
				roomDialog.dismiss();
				Log.d("GamePage", "Initializing game");
				initRoomGame();
			}
		}
	}

	private void initRoomGame() {
		// determine local opponent role
		if (currentRoom != null) {

			TextView txtPlayerOne = (TextView) findViewById(R.id.txtPlayerOneName);
			TextView txtPlayertwo = (TextView) findViewById(R.id.txtPlayertwoName);

			// determine who will roll first
			ArrayList<String> allParticipants = currentRoom.j();
			// Both devices sort the same participant ids, so they agree on player numbers: the
			// lowest id is player 1 and rolls first. Example: ids "q", "p" sort to "p", "q", and
			// the device with id "p" becomes player 1.
			Collections.sort(allParticipants);
			Player player = Games.Players.getCurrentPlayer(AppState.getInstance()
					.getSignInHelper().getApiClient());
			localPlayerId = currentRoom.a(player.b());
			// Names follow the sorted ids, as the player numbers do.
			String playerOneName = currentRoom.b_(allParticipants.get(0)).f();
			// Reading index 1 needs at least two participants in the room.
			String playerTwoName = currentRoom.b_(allParticipants.get(1)).f();

			// determine which opponent has turn
			if (allParticipants.get(0).compareTo(localPlayerId) == 0) {
				this.localPlayerNumber = 1;
				// When either name is missing, generic labels are placed on the side matching this
				// device's player number.
				if (playerOneName != null && playerTwoName != null) {
					txtPlayerOne.setText(playerOneName);
					txtPlayertwo.setText(playerTwoName);
				} else {
					txtPlayerOne.setText("You");
					txtPlayertwo.setText("Stranger");
				}
				enableRolling();
				startBlinking();
			} else {
				this.localPlayerNumber = 2;
				disableRolling();
				if (playerOneName != null && playerTwoName != null) {
					txtPlayerOne.setText(playerOneName);
					txtPlayertwo.setText(playerTwoName);
				} else {
					txtPlayerOne.setText("Stranger");
					txtPlayertwo.setText("You");
				}
			}

			// Start turn timer
			startTurnTimer();
			Toast.makeText(getApplicationContext(), "Tap on dice to play.",
					Toast.LENGTH_LONG).show();
		}
	}

	private void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog abandons the room flow and goes home.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				leaveToHome();
			}
		});
		progressDialog.show();
	}

	private void handleGameData(String jsonString) {
		Gson jsonConverter = new Gson();
		GameData gameData;
		try {
			gameData = jsonConverter.fromJson(jsonString, GameData.class);
		} catch (JsonSyntaxException e) {
			Log.w("GamePage", "Unreadable game data received");
			return;
		}
		// Malformed JSON, a JSON null or a missing command is ignored, so stray input cannot
		// change the game.
		if (gameData == null || gameData.Command == null) {
			return;
		}
		switch (gameData.Command) {
		case MOVE: {
			int rolled = parseDiceValue(gameData.Data);
			// Only 1 to 6 is replayed; rollDice then moves the coin for the current turn, which is
			// the sender's turn on both devices.
			if (rolled >= 1 && rolled <= 6) {
				rollDice(rolled);
			} else {
				Log.w("GamePage", "Invalid dice value received");
			}
			break;
		}
		case REMATCH:
			// "Rematch?" asks this player, "Yes" restarts here (dismissing waitDialog), and "No"
			// shows the opponent-left dialog; any other text is ignored.
			if ("Rematch?".equals(gameData.Data)) {
				askRematch();
			} else if ("Yes".equals(gameData.Data)) {
				restartMatch();
			} else if ("No".equals(gameData.Data)) {
				notifyOpponentLeft();
			}
			break;
		case QUIT_GAME:
			// A quit during a running match counts as a win for this player; after the match ended
			// it simply goes home.
			if (gameActive) {
				showMessage("You Won");
			} else {
				leaveToHome();
			}
			break;
		}
	}

	private int parseDiceValue(String data) {
		try {
			// A null or non-numeric string throws NumberFormatException and maps to 0, which
			// handleGameData rejects.
			return Integer.parseInt(data);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	void sendCommand(LanGameCommand command, String data) {
		Log.d("GamePage", "Data to send: " + data);
		Gson jsonConverter = new Gson();
		GameData gameData = new GameData();
		gameData.Command = command;
		gameData.Data = data;
		// Serialized by Gson from the Command and Data fields; single-player and two-player modes
		// send nothing.
		String dataToSend = jsonConverter.toJson(gameData);

		if (gameMode == GameMode.LAN_GAME) {
			AppState.getInstance().getGameServer().send(dataToSend);
		} else if (gameMode == GameMode.ONLINE_GAME) {
			sendToPeers(dataToSend);
		}
	}

	private void startTurnTimer() {
		if (turnTimer != null) {
			turnTimer.start();
		}
	}

	private void sendToPeers(String data) {
		byte[] buf = null;
		try {
			// If encoding fails, buf stays null and nothing is sent.
			buf = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		if (buf != null) {
			for (Participant p : currentRoom.l()) {
				// Sent to every participant of currentRoom.l() whose k() differs from
				// localPlayerId, which is the opponent in a two-player room.
				if (!p.k().equals(localPlayerId)) {
					Games.m.a(AppState.getInstance()
							.getSignInHelper().getApiClient(), null, buf, currentRoom.b(),
							p.k());
				}
			}
		}

	}

	private void startBlinking() {
		// Fades of 100 ms, reversed and repeated forever, until stopBlinking cancels them.
		blinkAnimation.setDuration(100);
		blinkAnimation.setStartOffset(20);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		turnText.startAnimation(blinkAnimation);
		turnText.setVisibility(View.VISIBLE);
	}

	private void stopBlinking() {
		blinkAnimation.cancel();
		turnText.clearAnimation();
		// GONE also frees the text's layout space, not just hides it.
		turnText.setVisibility(View.GONE);
	}

}
