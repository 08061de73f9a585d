/*
 * Interlude shown between scenes. load reads the background and the next story text, wraps the
 * text to twelve wide characters per line, and creates one animation per role file. Each reset
 * call then slides the roles 8 pixels and switches to the scene in nextScreen once they have
 * crossed. paint layers the background, text, roles and hint. The direction flag lives in the
 * shared GameState and flips on every load.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 场景加载画面
 * 
 */
public final class LoadingScreen implements GameScene, Runnable
{
    public final void load()
    {
        // 加载背景
        background = ResourceUtil.loadImage("/sys/menuElements/back.ps");
        if (background != null)
        {
            ImageFilter.setMaskColor(1 << 30);
            background = ImageFilter.getInstance().apply(background);
        }

        // Successive loads alternate between a rightward slide from x 0 and a leftward slide from
        // x 240.
        config.slideRight = !config.slideRight;

        // 加载临时动画
        roles = new SpriteAnimation[roleFiles.length];

        // 对剧情文字进行处理
        wrappedLines = ResourceUtil.splitAndWrap(GameState.getInstance().nextText().text,
            "\r\n",
            ResourceUtil.smallFont.stringWidth("哈") * charsPerLine);

        for (int i = 0; i < roles.length; i++)
            roles[i] = new SpriteAnimation("/role/" + roleFiles[i],
                "/role/");

        if (config.slideRight)
        {
            slideX = 0;
            action = 7;
            roleY = 20;
        }
        else
        {
            slideX = 240;
            action = 6;
            roleY = 70;
        }

        game.active = true;
    }

    public final void unload()
    {
        // load must have filled every slot, since the initial array holds no animations.
        for (int i = 0; i < roles.length; i++)
            roles[i].release();
    }

    public final void reset()
    {
        if (config.slideRight)
        {
            slideX += 8;
            // Rightward, 0 to 240 in steps of 8 switches scenes on the 30th call.
            if (slideX < 240)
            {
                for (int i = 0; i < roles.length; i++)
                    roles[i].advance(action);
            }
            else
                game.state.switchScene(this.nextScreen);
        }
        else
        {
            slideX -= 8;
            // Leftward, the three roles stand 40 apart, so the row runs until slideX reaches -80;
            // the switch comes on the 40th call.
            if (slideX > -(roles.length - 1) * 40)
            {
                for (int i = 0; i < roles.length; i++)
                    roles[i].advance(action);
            }
            else
                game.state.switchScene(this.nextScreen);
        }
    }

    public final void paint(Graphics g)
    {
        // 画背景
        if (this.background != null)
            ResourceUtil.drawImage(g, background, 0, 0, Graphics.TOP | Graphics.LEFT);
        else// 如果没有背景，则填充黑色
        {
            g.setColor(0);
            g.fillRect(0, 0, GameEngine.getInstance().getScreenWidth(), GameEngine.getInstance().getScreenHeight());
        }
        // 画文字
        g.setColor(0xFFFFFF);
        for (int i = 0; wrappedLines != null && i < wrappedLines.length; i++)
        {
            // The x starts six character widths left of 120, centring a 12-character line.
            g.drawString(wrappedLines[i],
                120 - ResourceUtil.smallFont.stringWidth("哈")
                    * (charsPerLine >> 1),
                20 + lineSpacing * i + GameFonts.textOffsetY,
                Graphics.TOP | Graphics.LEFT);
        }

        for (int i = 0; i < roles.length; i++)
        {
            // Roles are drawn at y 280 for the rightward slide (roleY 20) and y 230 for the
            // leftward one (roleY 70).
            roles[i].draw(g,
                action,
                slideX + i * 40,
                320 - roleY - 20,
                false);
        }
        // 提示文字
        g.setColor(0xFFEA04);
        g.drawString("稍等片刻，游戏更加精彩...",
            235,
            315 + GameFonts.textOffsetY,
            Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void run()
    {
    }

    public final void update()
    {
    }

    public byte nextScreen;
    /** 背景图像 */
    public Image background;

    public SpriteAnimation[] roles = new SpriteAnimation[3];

    private GameEngine game = GameEngine.getInstance();
    private GameState config = GameState.getInstance();

    public String[] wrappedLines;
    public int charsPerLine = 12;
    public int lineSpacing = ResourceUtil.fontHeight + 10;
    public String roleFiles[] = { "beimingxue01.ani", "xicheng01.ani", "wentian03.ani" };

    public int action;
    public int roleY;
    // 初始化到画面中的偏移
    public int slideX;

}
