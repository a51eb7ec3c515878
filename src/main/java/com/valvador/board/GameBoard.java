/*
 * Draws two player coins on a snakes-and-ladders grid, moves them cell by cell with animations,
 * and reports results to a caller's Handler. A moveBlue or moveGreen call starts a chain. The
 * advance method steps one cell and animates it, and the animation's end posts a message to
 * moveHandler, which calls the advance method again until the steps run out. Ladders and snakes
 * are then applied, and a Bundle with the final position is sent. The grid is built lazily on the
 * first onDraw because cell sizes come from the canvas. Both coins share remainingSteps and
 * moveDuration, so only one move may run at a time.
 */
package com.valvador.board;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvador.snakesandladderslan.GamePage;
import com.valvador.snakesandladderslan.R;

import java.util.ArrayList;
import java.util.List;

public class GameBoard extends View
{

    /**
     * Receives the outcome messages: what 1 or 2 when a ladder or snake is taken, and a what-0
     * message whose Bundle holds blueMoved or greenMoved with the final position.
     */
    Handler callback;
    /**
     * Milliseconds for the next animation: 500 for a single step, 1000 for a ladder or snake jump.
     * It is read when animateBlue or animateGreen starts.
     */
    int moveDuration;

    /**
     * Coin positions are 1-based board numbers; the container for position p is cells.get(p - 1).
     */
    int greenPosition;
    int bluePosition;

    ImageView blueCoin;
    ImageView greenCoin;

    private int cellHeight;
    int[][] ladders;
    int[][] snakes;
    private int cellWidth;
    private Context context;
    private int cellCount;
    private int boardWidth;
    private int boardHeight;
    private int rows;
    private int columns;
    /**
     * Cells in board-number order. The animations read a cell's left and top to find where to
     * slide a coin.
     */
    List<LinearLayout> cells = null;
    GridLayout gridLayout = null;
    /**
     * Steps still to take in the current move; shared by both coins.
     */
    int remainingSteps = 0;

    boolean boardInitialized = false;

    /**
     * Drives the step chain: each animation end posts what 1 (blue) or 2 (green) here, and the
     * matching advance method takes the next step. A no-argument Handler uses the looper of the
     * thread that creates the view, so the chain runs on that thread.
     */
    Handler moveHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    advanceBlue();
                    break;
                case 2:
                    advanceGreen();
                    break;
            }
        }
    };

    /**
     * Height the grid was last built for; buildBoard skips building when it matches boardHeight.
     */
    private int builtHeight = 0;

    public GameBoard(Context context, Handler notifyHandler, int boardSize)
    {
        super(context);
        this.context = context;
        callback = notifyHandler;

        greenPosition = 1;
        bluePosition = 1;

        // The context must be a GamePage holding the board background image, or this cast throws.
        ImageView bg = (ImageView)  (((GamePage)context).findViewById(R.id.imgBoardBackground));
        if (boardSize==101){
            columns = 10;
            rows = 10;
            bg.setBackgroundResource(R.drawable.big_gameboard);
            // Each row is {from, to} in 1-based board numbers. The advance methods compare from
            // against the coin's position once its steps are used.
            ladders = new int[][]{
                    {2, 38},
                    {7, 14},
                    {8, 31},
                    {15, 26},
                    {21, 42},
                    {28, 84},
                    {36, 44},
                    {51, 67},
                    {71, 91},
                    {78, 98},
                    {87, 94}};
            snakes = new int[][]{
                    {16, 6},
                    {46, 25},
                    {49, 11},
                    {62, 19},
                    {64, 60},
                    {74, 53},
                    {89, 68},
                    {92, 88},
                    {95, 75},
                    {99, 80}};
        }
        else{
            columns = 6;
            rows = 5;
            bg.setBackgroundResource(R.drawable.gamebackground);
            ladders = new int[][]{
                    {3, 22},
                    {5, 8},
                    {11, 26},
                    {20, 29}};
            snakes = new int[][]{
                    {17, 4},
                    {19, 7},
                    {21, 9},
                    {27, 1}};
        }
        // 30 cells for the 6 by 5 board and 100 for the 10 by 10 one; moves that would pass this
        // number are refused.
        cellCount = columns * rows;
    }

    // Cells run in a zigzag: every other row is numbered right to left.
    private int columnOf(int i)
    {
        // i is a 0-based cell index. On the 10 by 10 board, i = 0 is row 9, column 0. For i = 10
        // the row is 8, and (10 - 8 - 1) is odd, so the column is 10 - (0 + 1) = 9 and numbering
        // continues from the right edge.
        int rowOfI = rowOf(i);
        if ((rows - rowOfI -1) % 2 == 0)
        {
            return i % columns;
        } else
        {
            return columns - ((i % columns) + 1);
        }

    }

    private int rowOf(int i)
    {
        // Row 0 is the top of the grid, so low indexes land on the bottom row: with 5 rows and 6
        // columns, i = 7 gives 5 - (1 + 1) = 3.
        return rows - ((i / columns) + 1);
    }

    private void buildBoard()
    {
        Log.d("GameBoard", "Game Board initialized. Height:" + boardHeight + ", Width:" + boardWidth);
        LinearLayout ll = (LinearLayout) ((GamePage) context).findViewById(R.id.gameLayout);
        // Keeps the layout that will hold the grid above the background image.
        ll.bringToFront();
        cells = new ArrayList<LinearLayout>();

        if (this.builtHeight != this.boardHeight)
        {
            this.builtHeight = this.boardHeight;
            // Integer division drops the remainder: a 1000 px wide canvas over 6 columns gives 166
            // px cells, leaving 4 px unused.
            cellWidth = boardWidth / columns;
            cellHeight = boardHeight / rows;

            gridLayout = new GridLayout(context);
            gridLayout.setColumnCount(columns);
            gridLayout.setRowCount(rows);

            for (int i = 0; i < cellCount; i++)
            {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);

                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                param.height = cellHeight;
                param.width = cellWidth;
                // Each container is pinned to its zigzag grid spot but added in number order,
                // which keeps the list index equal to board number minus one.
                param.columnSpec = GridLayout.spec(columnOf(i));
                param.rowSpec = GridLayout.spec(rowOf(i));
                container.setLayoutParams(param);

                cells.add(container);
                gridLayout.addView(container);
            }

            LinearLayout.LayoutParams gridLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            gridLayout.setLayoutParams(gridLayoutParam);

            // Coins are added after every cell, so they are drawn above the cells, since a
            // ViewGroup draws children in the order they were added.
            placeCoins();

            ll.addView(gridLayout);
        }
    }

    private void placeCoins()
    {
        blueCoin = new ImageView(context);
        blueCoin.setImageResource(R.drawable.blue_dot2);
        blueCoin.setMaxWidth(cellWidth);
        blueCoin.setMaxHeight(cellHeight);
        blueCoin.setAdjustViewBounds(true);

        greenCoin = new ImageView(context);
        greenCoin.setImageResource(R.drawable.green_dot2);
        greenCoin.setMaxWidth(cellWidth);
        greenCoin.setMaxHeight(cellHeight);
        greenCoin.setAdjustViewBounds(true);

        // One LayoutParams object is set on both coins, so both start on cell 0, the bottom-left
        // corner.
        GridLayout.LayoutParams startCell = new GridLayout.LayoutParams();
        startCell.columnSpec = GridLayout.spec(columnOf(0));
        startCell.rowSpec = GridLayout.spec(rowOf(0));
        blueCoin.setLayoutParams(startCell);
        gridLayout.addView(blueCoin);

        greenCoin.setLayoutParams(startCell);
        gridLayout.addView(greenCoin);
    }

    /**
     * Puts both coins back on position 1 for a new match. The coin views exist only once the
     * board is first drawn; until then placeCoins will put them on the start cell.
     */
    public void resetCoins()
    {
        bluePosition = 1;
        greenPosition = 1;
        if (blueCoin != null)
        {
            GridLayout.LayoutParams startCell = new GridLayout.LayoutParams();
            startCell.columnSpec = GridLayout.spec(columnOf(0));
            startCell.rowSpec = GridLayout.spec(rowOf(0));
            blueCoin.setLayoutParams(startCell);
            greenCoin.setLayoutParams(startCell);
        }
    }

    private void animateGreen()
    {
        // Both offsets are taken from the coin's current laid-out spot to the target cell within
        // the grid, so the translation ends over that cell.
        float dx = cells.get(greenPosition - 1).getLeft() - this.greenCoin.getLeft();
        float dy = cells.get(greenPosition - 1).getTop() - this.greenCoin.getTop();
        TranslateAnimation anim = new TranslateAnimation(0, dx, 0, dy);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Clearing the animation drops the fillAfter offset, and the new layout params
                // move the coin to the target cell for real, so the next animation measures from
                // there. The next step is requested only after that.
                greenCoin.clearAnimation();
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.columnSpec = GridLayout.spec(columnOf(greenPosition - 1));
                params.rowSpec = GridLayout.spec(rowOf(greenPosition - 1));
                greenCoin.setLayoutParams(params);
                moveHandler.sendEmptyMessage(2);
                Log.d("GameBoard", "Animation green finished");
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(moveDuration);
        // Holds the coin at the end point until the end listener replaces the offset with real
        // layout.
        anim.setFillAfter(true);
        this.greenCoin.startAnimation(anim);
    }

    private void advanceBlue()
    {
        // Steps are used up or the last cell is reached, so at most one ladder or snake is applied
        // here. After its animation this branch runs again with remainingSteps at 0. A jump that
        // lands on another start is therefore taken too, and only a position with neither ends the
        // move.
        if (this.remainingSteps <= 0 || this.bluePosition >= cellCount)
        {
            for (int i = 0; i < ladders.length; i++)
            {
                // Ladder entries are {from, to} with to above from, so they move a coin up. Snake
                // entries move it down. The message code sent to callback is 1 for an entry in
                // ladders and 2 for an entry in snakes.
                if (ladders[i][0] == this.bluePosition)
                {
                    this.bluePosition = ladders[i][1];
                    moveDuration = 1000;
                    animateBlue();
                    callback.sendEmptyMessage(1);
                    return;
                }
            }

            for (int i = 0; i < snakes.length; i++)
            {
                if (snakes[i][0] == bluePosition)
                {
                    bluePosition = snakes[i][1];
                    moveDuration = 1000;
                    animateBlue();
                    callback.sendEmptyMessage(2);
                    return;
                }

            }

            // Final report of the move: the Handler sees blueMoved with the resting position.
            notifyMoveComplete("blueMoved", bluePosition);
        } else
        {
            // Example on the 6 by 5 board: from 2 with a roll of 3, three 500 ms hops reach 5. The
            // next pass takes ladder {5, 8} in 1000 ms, and the pass after that finds nothing at 8
            // and reports 8.
            bluePosition += 1;
            moveDuration = 500;
            animateBlue();
            // Decremented after the animation starts; its end is handled later on the looper, so
            // the next pass sees the reduced count.
            remainingSteps -= 1;
        }
    }

    private void advanceGreen()
    {
        // Same rules as advanceBlue, applied to the green coin and reported under greenMoved.
        if (this.remainingSteps <= 0 || this.greenPosition >= cellCount)
        {
            for (int i = 0; i < ladders.length; i++)
            {
                if (ladders[i][0] == this.greenPosition)
                {
                    this.greenPosition = ladders[i][1];
                    moveDuration = 1000;
                    animateGreen();
                    callback.sendEmptyMessage(1);
                    return;
                }
            }

            for (int i = 0; i < snakes.length; i++)
            {
                if (snakes[i][0] == greenPosition)
                {
                    greenPosition = snakes[i][1];
                    moveDuration = 1000;
                    animateGreen();
                    callback.sendEmptyMessage(2);
                    return;
                }
            }

            notifyMoveComplete("greenMoved", greenPosition);
        } else
        {
            greenPosition += 1;
            moveDuration = 500;
            animateGreen();
            this.remainingSteps -= 1;

        }
    }

    public void animateBlue()
    {
        // Blue counterpart of animateGreen; its end posts what 1 so advanceBlue takes the next
        // step.
        float dx = cells.get(bluePosition - 1).getLeft() - this.blueCoin.getLeft();
        float dy = cells.get(bluePosition - 1).getTop() - this.blueCoin.getTop();
        TranslateAnimation anim = new TranslateAnimation(0, dx, 0, dy);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                blueCoin.clearAnimation();
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.columnSpec = GridLayout.spec(columnOf(bluePosition - 1));
                params.rowSpec = GridLayout.spec(rowOf(bluePosition - 1));
                blueCoin.setLayoutParams(params);
                moveHandler.sendEmptyMessage(1);
                Log.d("GameBoard", "Animation blue finished");
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(moveDuration);
        anim.setFillAfter(true);
        this.blueCoin.startAnimation(anim);
    }

    public void moveBlue(int steps)
    {
        Log.d("GameBoard", "Move blue coin by: " + steps);
        // A roll that would overshoot the last cell is refused whole. With 30 cells, position 27
        // and a roll of 4 gives 31, so the coin stays at 27 and the unchanged position is reported
        // at once.
        if (bluePosition + steps <= cellCount)
        {
            this.remainingSteps = steps;
            this.advanceBlue();
        } else
        {
            notifyMoveComplete("blueMoved", bluePosition);
        }
    }

    void notifyMoveComplete(String key, int result)
    {
        Log.d("GameBoard", "Motion complete");
        Bundle b = new Bundle();
        b.putInt(key, result);
        // The message's what stays at its default 0, which tells it apart from the ladder and
        // snake messages 1 and 2.
        Message msg = new Message();
        msg.setData(b);
        callback.sendMessage(msg);
    }

    public void onTurnEnd()
    {

    }

    public void moveGreen(int steps)
    {
        Log.d("GameBoard", "Move green coin by: " + steps);
        // Same overshoot rule as moveBlue.
        if (this.greenPosition + steps <= cellCount)
        {
            this.remainingSteps = steps;
            this.advanceGreen();
        } else
        {
            this.notifyMoveComplete("greenMoved", this.greenPosition);
        }
    }

    public void onGameEnd()
    {

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The size is read on every draw, but only the first draw's values reach buildBoard.
        boardWidth = canvas.getWidth();
        boardHeight = canvas.getHeight();

        // The flag limits the build to the first draw; later draws only call super.
        if (!boardInitialized)
        {
            boardInitialized = true;
            buildBoard();
        }
        super.onDraw(canvas);
    }
}
