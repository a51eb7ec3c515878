/*
 * Shows a waiting room with up to four player rows for a real-time multiplayer room.
 * populateFromRoom builds the players list with the local player first, then the other room
 * participants marked invited, then one empty slot for each automatch place, and showPlayers draws
 * it. As peers arrive, onPeersJoined marks their slots joined or fills empty slots, then redraws;
 * the other room callbacks only log. populateFromRoom must run before onPeersJoined, because
 * showPlayers reads slot zero.
 */
package com.valvador.customdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.squareup.picasso.Picasso;
import com.valvador.servicedata.CircleTransform;
import com.valvador.servicedata.Config;
import com.valvador.snakesandladderslan.AppState;
import com.valvador.snakesandladderslan.R;

import java.util.ArrayList;
import java.util.List;

public class WaitingRoomDialog extends Dialog {
    private String logTag=WaitingRoomDialog.class.getSimpleName();
    private LinearLayout playerOneRow, playerTwoRow, playerThreeRow, playerFourRow;
    private ImageView playerOneImage, playerTwoImage, playerThreeImage, playerFourImage;
    private TextView playerOneName, playerTwoName, playerThreeName, playerFourName;
    private TextView playerOneStatus, playerTwoStatus, playerThreeStatus, playerFourStatus;
    private Context context;
    /**
     * Slots in display order: index 0 is always the local player, and index i-1 feeds row i.
     */
    private List<PlayerSlot> players;

    public WaitingRoomDialog(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Precondition: players holds at least one slot, or get(0) throws. Row one shows the local
     * player under the me string and hides its status. Rows two to four follow the list, and rows
     * past its size stay hidden from initViews. Example: self, one invitee and one automatch slot
     * give size 3, so rows two and three appear.
     */
    private void showPlayers() {
        playerOneRow.setVisibility(View.VISIBLE);
        loadAvatar(players.get(0).participant, playerOneImage);
        playerOneName.setText(context.getResources().getString(R.string.me));
        playerOneStatus.setVisibility(View.GONE);

        int size = players.size();
        // i runs over row numbers 2..size, so slot i-1 goes into row i; the default case drops any
        // fifth or later slot.
        for (int i = 2; i <= size; i++) {
            switch (i) {
                case 2:
                    playerTwoRow.setVisibility(View.VISIBLE);
                    loadAvatar(players.get(i - 1).participant, playerTwoImage);
                    setNameText(playerTwoName, players.get(i - 1).participant);
                    setSlotText(playerTwoStatus, players.get(i - 1));
                    break;
                case 3:
                    playerThreeRow.setVisibility(View.VISIBLE);
                    loadAvatar(players.get(i - 1).participant, playerThreeImage);
                    setNameText(playerThreeName, players.get(i - 1).participant);
                    setSlotText(playerThreeStatus, players.get(i - 1));
                    break;
                case 4:
                    playerFourRow.setVisibility(View.VISIBLE);
                    loadAvatar(players.get(i - 1).participant, playerFourImage);
                    setNameText(playerFourName, players.get(i - 1).participant);
                    setSlotText(playerFourStatus, players.get(i - 1));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs from the constructor. requestWindowFeature comes before setContentView because Android
     * rejects feature requests once content is set. All four rows start hidden so that only
     * populated slots appear, and a banner ad request is loaded into adView.
     */
    private void initViews(Context context) {
        //Setting background transparent here
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        this.context = context;
        players = new ArrayList<>();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.room_waiting_dialog_layout);

        playerOneRow = (LinearLayout) findViewById(R.id.playerOneJoiningRowLayout);
        playerTwoRow = (LinearLayout) findViewById(R.id.playerTwoJoiningRowLayout);
        playerThreeRow = (LinearLayout) findViewById(R.id.playerThreeJoiningRowLayout);
        playerFourRow = (LinearLayout) findViewById(R.id.playerFourJoiningRowLayout);

        playerOneImage = (ImageView) findViewById(R.id.playerOneJoiningImage);
        playerTwoImage = (ImageView) findViewById(R.id.playerTwoJoiningImage);
        playerThreeImage = (ImageView) findViewById(R.id.playerThreeJoiningImage);
        playerFourImage = (ImageView) findViewById(R.id.playerFourJoiningImage);

        playerOneName = (TextView) findViewById(R.id.txtPlayerOneNameWaitingRoom);
        playerTwoName = (TextView) findViewById(R.id.txtPlayerTwoNameWaitingRoom);
        playerThreeName = (TextView) findViewById(R.id.txtPlayerThreeNameWaitingRoom);
        playerFourName = (TextView) findViewById(R.id.txtPlayerFourNameWaitingRoom);

        playerOneStatus = (TextView) findViewById(R.id.txtPlayerOneStatusWaitingRoom);
        playerTwoStatus = (TextView) findViewById(R.id.txtPlayerTwoStatusWaitingRoom);
        playerThreeStatus = (TextView) findViewById(R.id.txtPlayerThreeStatusWaitingRoom);
        playerFourStatus = (TextView) findViewById(R.id.txtPlayerFourStatusWaitingRoom);

        playerOneRow.setVisibility(View.GONE);
        playerTwoRow.setVisibility(View.GONE);
        playerThreeRow.setVisibility(View.GONE);
        playerFourRow.setVisibility(View.GONE);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    /**
     * A null participant is an unfilled automatch slot, so its row is named with the auto_match
     * string; otherwise participant.f() supplies the text.
     */
    private void setNameText(TextView targetView, Participant participant) {
        if (participant != null)
            targetView.setText(participant.f());
        else
            targetView.setText(context.getResources().getString(R.string.auto_match));
    }

    /**
     * The status line shows only for slots that have a participant; empty automatch slots hide it
     * because their name already reads auto_match.
     */
    private void setSlotText(TextView targetView, PlayerSlot slot) {

        if (slot.participant != null) {
            targetView.setVisibility(View.VISIBLE);
            targetView.setText(slot.statusText);
        } else {
            targetView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of three image sources: with no participant, the bundled default image; otherwise
     * j() when it returns a non-empty string, else h(). In every case the default image shows
     * while loading or on error, and the result is cropped through CircleTransform.
     */
    private void loadAvatar(Participant avatarParticipant, ImageView targetImage) {

        if (avatarParticipant == null) {
            Picasso.with(context).load(R.drawable.default_user_image).placeholder(R.drawable.default_user_image).error(R.drawable.default_user_image).transform(new CircleTransform()).into(targetImage);
        } else if (avatarParticipant.j() != null && avatarParticipant.j().length() > 0) {
            Picasso.with(context).load(avatarParticipant.j()).placeholder(R.drawable.default_user_image).error(R.drawable.default_user_image).transform(new CircleTransform()).into(targetImage);
        } else {
            Picasso.with(context).load(avatarParticipant.h()).placeholder(R.drawable.default_user_image).error(R.drawable.default_user_image).transform(new CircleTransform()).into(targetImage);
        }

    }

    /**
     * Example: a room whose participant list holds the local player and one invitee, with
     * max_automatch_players 2, yields four slots: self, invited, auto_match, auto_match.
     */
    public void populateFromRoom(Room room) {

        // The local player comes from the API client held by AppState's sign-in helper; passing
        // player.b() to room.a gives the ID that the loop below compares against.
        Player player = Games.Players.getCurrentPlayer(AppState.getInstance().getSignInHelper().getApiClient());

        ArrayList<Participant> participants = room.l();
        int autoMatchPlayers = 0;
        if ((room.h() != null)) {
            autoMatchPlayers = room.h().getInt("max_automatch_players");
        }

        String myParticipantId = room.a(player.b());
        Participant selfParticipant = room.b_(myParticipantId);
        // First add yourself
        PlayerSlot selfSlot = new PlayerSlot();
        selfSlot.participant = selfParticipant;
        players.add(selfSlot);

        for (Participant remote : participants) {

            // Skips the local participant, which was already added as slot zero.
            if (remote.k().compareTo(myParticipantId) != 0) {
                //We are adding only participants other than us
                PlayerSlot invitedSlot = new PlayerSlot();
                invitedSlot.participant = remote;
                invitedSlot.statusText = context.getResources().getString(R.string.invited);
                players.add(invitedSlot);
            }
        }

        for (int i = 1; i <= autoMatchPlayers; i++) {
            // No participants but we will add the automatch
            PlayerSlot autoMatchSlot = new PlayerSlot();
            autoMatchSlot.participant = null;
            autoMatchSlot.statusText = context.getResources().getString(R.string.auto_match);
            players.add(autoMatchSlot);

        }

        showPlayers();
    }

    /**
     * For each peer, every slot whose participant k() equals the peer ID is marked joined, and the
     * loop does not stop at the first match. A peer with no matching slot takes the first empty
     * automatch slot, resolved with room.b_(peer); if no empty slot remains, that peer is not
     * shown. The view is redrawn once, after all peers are handled.
     */
    public void onPeersJoined(Room room, List<String> participantIds) {
        Log.d(logTag, "PlayGameService: onPeerJoined");
        for (String peer : participantIds) {
            boolean foundPlayer = false;
            for (PlayerSlot slot : players) {
                if (slot.participant != null) {
                    if (slot.participant.k().compareTo(peer) == 0) {
                        slot.statusText = context.getResources().getString(R.string.joined);
                        foundPlayer = true;
                    }
                }
            }

            if (!foundPlayer) {
                for (PlayerSlot emptySlot : players) {

                    if (emptySlot.participant == null) {
                        emptySlot.participant = room.b_(peer);
                        emptySlot.statusText = context.getResources().getString(R.string.joined);
                        break;
                    }

                }
            }
        }
        showPlayers();
    }

    /**
     * This callback and the three below it only log; the slots and rows are left unchanged.
     */
    public void onP2PConnected(String participantId) {
        Log.d(logTag, "PlayGameService: onP2PConnected");

    }

    public void onRoomConnecting(Room room) {
        Log.d(logTag, "PlayGameService: onRoomConnecting");

    }

    public void onPeersConnected(Room room, List<String> participantIds) {
        Log.d(logTag, "PlayGameService: onPeersConnected");

    }

    public void onConnectedToRoom(Room room) {
        Log.d(logTag, "PlayGameService: onConnectedToRoom");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Whenever the dialog regains focus, the flags from Config.getScreenMode() are applied
        // again to the decor view. setSystemUiVisibility needs API 11 (Honeycomb), so older
        // devices skip it.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setSystemUiVisibility(Config.getScreenMode());
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * A null participant marks an open automatch slot that is waiting for a peer; statusText holds
     * the invited, joined or auto_match label shown in the row.
     */
    private class PlayerSlot {
        public Participant participant;
        public String statusText;
    }
}
