/*
 * Animates up to 60 line streaks moving down a 240 by 320 area, with positions in 8-bit fixed
 * point. Each render call refills dead slots through spawnStreaks, advances live ones through
 * moveStreaks, then draws every slot from its previous to its current position. Horizontal speed
 * is set once at spawn from drift and scale, so update and moveStreaks only affect streaks spawned
 * afterwards.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class StreakField {
    private Random random = new Random();
    private short width = 240;
    private short height = 320;
    // Per streak, in 8-bit fixed point: [0],[1] position, [2],[3] velocity,
    // [4] unused, [5] remaining life, [6] life decay, [7],[8] previous position.
    private int[][] streaks = new int[60][9];
    private int drift = 1;
    private int scale = 1;
    private int direction = -1;

    public StreakField() {
        drift = 8 + nextRandom(4);
        scale = 100;

        // 320 / 12 gives 26 warm-up steps, so streaks are already spread down the screen when
        // first drawn.
        int i = height / 12;
        for (; i > 0; --i) {
            spawnStreaks(-17920, 0);
            moveStreaks();
        }
    }

    public final void update() {
        drift = 8 + nextRandom(4);
        scale = 100;
        if (nextRandom(10) < 5)
            direction = 0;
        if (drift < -40) {
            direction = 1;
            return;
        }
        if (drift > 40)
            direction = -1;
        return;
    }

    private void spawnStreaks(int i, int j) {
        for (int l = 0; l < 60; l++) {
            if (streaks[l][5] > 0)
                continue;
            // x starts between -70 and 410 pixels (-17920 plus up to 480 << 8), and y within the
            // top 10 pixels.
            streaks[l][0] = -17920 + nextRandom(width << 9);
            streaks[l][1] = 0 + nextRandom(2560);
            streaks[l][7] = streaks[l][0];
            streaks[l][8] = streaks[l][1];
            streaks[l][3] = 1024 + nextRandom(1024);
            if (scale > 0)
                streaks[l][2] = streaks[l][3] * drift / scale;
            streaks[l][4] = 256;
            // Parsed as (30 + r) << 1, so life starts at 60 to 98 and drops by 1 or 2 each move.
            streaks[l][5] = 30 + nextRandom(20) << 1;
            streaks[l][6] = 1 + nextRandom(2);
        }

    }

    private void moveStreaks() {
        drift += direction * nextRandom(2);
        for (int i = 0; i < 60; i++)
            if (streaks[i][5] > 0) {
                streaks[i][7] = streaks[i][0];
                streaks[i][8] = streaks[i][1];
                streaks[i][0] += streaks[i][2];
                streaks[i][1] += streaks[i][3];
                streaks[i][5] -= streaks[i][6];
                if (streaks[i][0] >= width << 8 || streaks[i][1] >= height << 8)
                    streaks[i][5] = 0;
            }

    }

    public final void render(Graphics graphics) {
        spawnStreaks(-17920, 0);
        moveStreaks();

        graphics.setColor(14540253);
        for (int i = 0; i < 60; i++)
            graphics.drawLine(streaks[i][7] >> 8, streaks[i][8] >> 8, streaks[i][0] >> 8, streaks[i][1] >> 8);
    }

    private int nextRandom(int value) {
        // Clearing the sign bit keeps the result in 0 to value - 1; value must be positive.
        return (random.nextInt() & 0x7fffffff) % value;
    }
}
