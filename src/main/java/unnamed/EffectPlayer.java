/*
 * Drifting-spark particle effect: every particle is one slot across parallel arrays. render calls
 * update before drawing, so one render per frame both moves and paints. update respawns a dead
 * slot at a random spot in the view area widened by half its size on each side. It moves live
 * slots down by their speed with a sideways wobble, and marks slots that leave the widened area so
 * they respawn on the next call.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 特效播放引擎
 * 
 */

public final class EffectPlayer
{
    /**
     * ages start at zero, so the first update spawns every slot. spriteImages exists only in image
     * mode, where custom needs at least one image for the random pick.
     */
    public EffectPlayer(
        int particles,
        boolean useImages,
        Image[] custom,
        int areaWidth,
        int areaHeight)
    {
        images = custom;
        this.useImages = useImages;
        xPositions = new int[particles];
        yPositions = new int[particles];
        speeds = new int[particles];
        ages = new int[particles];
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;

        if (useImages) spriteImages = new Image[particles];
    }

    public final void render(Graphics g, int offsetX, int offsetY)
    {
        update(offsetX, offsetY);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < xPositions.length; i++)
        {
            // Positions are world coordinates. A slot is drawn only if its world x is positive and
            // its screen x (x minus offsetX) is below 240.
            if (xPositions[i] <= 0 || xPositions[i] - offsetX >= 240) continue;

            if (useImages)
                g.drawImage(spriteImages[i], xPositions[i] - offsetX, yPositions[i] - offsetY, 0);
            else
            {
                // Two of every five slots (i mod 5 is 0 or 1) get a thin 3-pixel plus; the rest
                // get a thicker 4-by-2 cross.
                if (i % 5 < 2)
                {
                    g.fillRect(xPositions[i] - offsetX, yPositions[i] - offsetY, 3, 1);
                    g.fillRect(xPositions[i] - offsetX + 1, yPositions[i] - offsetY - 1, 1, 3);
                }
                else
                {
                    g.fillRect(xPositions[i] - offsetX, yPositions[i] - offsetY, 4, 2);
                    g.fillRect(xPositions[i] - offsetX + 1, yPositions[i] - offsetY - 1, 2, 4);
                }
            }
        }
    }

    private void update(int offsetX, int offsetY)
    {
        for (int i = 0; i < xPositions.length; i++)
        {
            if (ages[i] <= 0)
            // 火焰星星达到生命的末端
            {
                // With areaWidth 240 and offsetX 0, x is picked from -120 to 360 inclusive.
                xPositions[i] =
                    randomInt(offsetX - (areaWidth >> 1), offsetX + areaWidth + (areaWidth >> 1));
                yPositions[i] =
                    randomInt(offsetY - (areaHeight >> 1), offsetY + areaHeight + (areaHeight >> 1));
                speeds[i] = randomInt(1, 3);
                if (useImages)
                {
                    spriteImages[i] = images[randomInt(0, images.length - 1)];
                }
                // Age 1 marks the slot live until it leaves the widened area, where the last
                // branch resets it to 0.
                ages[i]++;
            }
            else if (xPositions[i] >= offsetX - (areaWidth >> 1)
                && xPositions[i] <= offsetX + areaWidth + (areaWidth >> 1)
                && yPositions[i] >= offsetY - (areaHeight >> 1)
                && yPositions[i] <= offsetY + areaHeight + (areaHeight >> 1))
            // 星星还能继续飘
            {
                yPositions[i] += speeds[i];
                // Wobble follows y mod 80. Below 30 moves right by 2. In speck mode, 30–40 moves
                // left by 2, 41–59 left by 1 and 60–79 right by 1.
                if (yPositions[i] % 80 < 30) xPositions[i] += 2;
                else if (useImages)
                {
                    // Image mode uses wider bands: 30–60 moves left by 2 and 61–79 left by 1.
                    if (yPositions[i] % 80 >= 30 && yPositions[i] % 80 <= 60) xPositions[i] -= 2;
                    else if (yPositions[i] % 80 > 60 && yPositions[i] % 80 < 90) xPositions[i]--;
                    else xPositions[i]++;
                }
                else
                {
                    if (yPositions[i] % 80 >= 30 && yPositions[i] % 80 <= 40) xPositions[i] -= 2;
                    else if (yPositions[i] % 80 > 40 && yPositions[i] % 80 < 60) xPositions[i]--;
                    else xPositions[i]++;
                }
            }
            else
                ages[i] = 0;
        }
    }

    private int randomInt(int min, int max)
    {
        // Clearing the sign bit with >>>1 keeps the remainder non-negative, so randomInt(1, 3)
        // yields 1, 2 or 3.
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    private boolean useImages;
    private Image[] images;

    private int[] xPositions;
    private int[] yPositions;
    private int[] speeds;
    public Image[] spriteImages;
    private int[] ages;
    private int areaWidth;
    private int areaHeight;
    private Random random = new Random();
}
