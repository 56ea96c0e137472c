/*
 * Holds static state and handlers for a purchase and more-games prompt. Constructing a
 * ChargePrompt sets the more-games URL, reads an RMS flag and fetches the LTCharge instance.
 * showPrompt needs that instance to set a price and open the purchase. showPrompt also sets
 * isprompt, which switches handleTouch from two small soft-key corners to two larger button areas.
 * Both areas feed key codes 6 and 7 to the canvas, and handleSoftKey turns those into opening the
 * URL, exiting or going back.
 */
package game;

import com.garsario.framework.plugin.cz.LTCharge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.ChargeData;
import unnamed.SoundManager;

public final class ChargePrompt{
    private static LTCharge charge ; 
    private static String MoregameUrl;
    private static Image borderImage;
    private static Image messageImage;
    private static int max;
    private static int riseOffsets[];
    private static int bounceOffsets[];
    static{
    	max = 40;
    	int positions[] = {35, 88, 140};
    	riseOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
    	int dropOffsets[] = {16, 12, 2, -8, -12};
    	// Each frame row below holds three pairs of a small code (-1 to 5) and an offset from
    	// riseOffsets or bounceOffsets, then a duration; two rows carry one extra value after it.
    	bounceOffsets = new int[]{18, 15, -2, 0};
    	// 动画帧表，每行末尾为帧时长
    	int frames[][] = {
    		{2, riseOffsets[6], 0, riseOffsets[6], 1, riseOffsets[6], 500},
    		{2, riseOffsets[2], 0, riseOffsets[2], 1, riseOffsets[2], max},
    		{2, riseOffsets[1], 0, riseOffsets[1], 1, riseOffsets[1], max},
    		{2, riseOffsets[0], 0, riseOffsets[0], 1, riseOffsets[0], max, 2},
    		{-1, bounceOffsets[0], -1, bounceOffsets[0], -1, bounceOffsets[0], max},
    		{-1, bounceOffsets[0], 5, bounceOffsets[0], -1, bounceOffsets[0], max},
    		{-1, bounceOffsets[0], 5, bounceOffsets[1], -1, bounceOffsets[0], max},
    		{-1, bounceOffsets[0], 5, bounceOffsets[2], -1, bounceOffsets[0], max},
    		{-1, bounceOffsets[0], 5, bounceOffsets[3], -1, bounceOffsets[0], max},
    		{-1, bounceOffsets[0], 5, bounceOffsets[0], -1, bounceOffsets[0], max},
    		{-1, bounceOffsets[0], 5, bounceOffsets[1], 5, bounceOffsets[0], max, 1},
    		{-1, bounceOffsets[0], 5, bounceOffsets[2], 5, bounceOffsets[1], max},
    		{5, bounceOffsets[0], 5, bounceOffsets[3], 5, bounceOffsets[2], max},
    		{5, bounceOffsets[1], 5, bounceOffsets[0], 5, bounceOffsets[3], max},
    		{5, bounceOffsets[2], 5, bounceOffsets[1], 5, bounceOffsets[0], max},
    		{5, bounceOffsets[3], 5, bounceOffsets[2], 5, bounceOffsets[1], max},
    		{5, bounceOffsets[0], 5, bounceOffsets[3], 5, bounceOffsets[2], max},
    		{5, bounceOffsets[1], 5, bounceOffsets[0], 5, bounceOffsets[3], max},
    		{5, bounceOffsets[2], 2, riseOffsets[0], 5, bounceOffsets[0], max},
    		{5, bounceOffsets[3], 2, riseOffsets[1], 5, bounceOffsets[1], max},
    		{5, bounceOffsets[0], 2, riseOffsets[2], 5, bounceOffsets[2], max},
    		{5, bounceOffsets[1], 2, riseOffsets[3], 5, bounceOffsets[3], max},
    		{5, bounceOffsets[2], 2, riseOffsets[4], 5, bounceOffsets[0], max},
    		{5, bounceOffsets[3], 2, riseOffsets[5], 5, bounceOffsets[1], max},
    		{3, riseOffsets[0], 2, riseOffsets[6], 5, bounceOffsets[2], max},
    		{3, riseOffsets[1], 2, riseOffsets[6], 5, bounceOffsets[3], max},
    		{3, riseOffsets[2], 2, riseOffsets[6], 5, bounceOffsets[0], max},
    		{3, riseOffsets[3], 2, riseOffsets[6], 5, bounceOffsets[1], max},
    		{3, riseOffsets[4], 2, riseOffsets[6], 5, bounceOffsets[2], max},
    		{3, riseOffsets[5], 2, riseOffsets[6], 5, bounceOffsets[3], max},
    		{4, riseOffsets[0], 2, riseOffsets[6], 3, riseOffsets[6], max},
    		{4, riseOffsets[1], 2, riseOffsets[6], 3, riseOffsets[6], max},
    		{4, riseOffsets[2], 2, riseOffsets[6], 3, riseOffsets[6], max},
    		{4, riseOffsets[6], 2, riseOffsets[6], 3, riseOffsets[6], 1000}
    	};
    	String softKeyLabels[] = {"确定", "返回"};
    }
	public ChargePrompt(){
        if(MoregameUrl == null)
    		MoregameUrl = "http://wapgame.189.cn"; //设定更多游戏的url
        RecordStore rs = null;
        // Opened without creating it, so when the store does not exist yet the call throws, rs
        // stays null and the read is skipped.
        try{
            rs = RecordStore.openRecordStore(gamename, false);// 打开RMS
        }catch(Exception e1){
        }
        if(rs != null){
            // Only the leading boolean of record 1 is read; any failure, such as a missing record,
            // is swallowed.
            try{
                //读取系统记录中的标志
                byte[] sysRecord = rs.getRecord(1);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(sysRecord));
                input.readBoolean();
                input.close();
                rs.closeRecordStore();
            }catch(Exception e2){
            }
        }
        
    	// charge is static and set only here, so showPrompt depends on a ChargePrompt having been
    	// constructed first.
    	charge = LTCharge.getInstance();
	}
	
	public static void loadMoreGameImage(){
		// Loads once; a failed load leaves the field null, so a later call tries again.
		if(moreGameImage == null){
			try {
				moreGameImage = Image.createImage("/bin/sp/moreGame.png");
			} catch (Exception e) {
			}
		}
	}
    public static void handleTouch(int x,int y){
    	if(isprompt){
	    	if(x>70&&x<170&&y>137&&y<204){//确定
	    		CMIDlet.gameCanvas.keyPressed(6);
	    	}
	    	if(x>225&&x<345&&y>136&&y<205){//返回
	    		CMIDlet.gameCanvas.keyPressed(7);
	    	}
    	}
    	else{
    		// Outside the prompt, the two 30 by 30 zones hang from softKeyBottom and backKeyRight.
    		// With 150 and 210, the ok zone is x 1..29, y 121..149, and the back zone is x
    		// 181..209 on the same rows.
    		if(x > 0 && x < 30 && y > softKeyBottom-30 && y < softKeyBottom){//ok
    			CMIDlet.gameCanvas.keyPressed(6);
    		}
    		if(x > backKeyRight-30 && x < backKeyRight && y > softKeyBottom-30 && y < softKeyBottom){//返回
    			CMIDlet.gameCanvas.keyPressed(7);
    		}
    	}
    }
    
    public static void handleSoftKey(int ckey,boolean flag){
    	// The sign is dropped, so -6 is handled like 6.
    	ckey = Math.abs(ckey);
        // lastKey is cleared even when ckey is 0.
        CGame.lastKey = 0;
        if(ckey != 0) {
        	// flag chooses what ok does: open MoregameUrl when set, exit otherwise. Key 7 returns
        	// to CGame.previousState either way.
        	if(flag){//more game
                if (ckey == 6){//ok
                	CGame.openUrl(MoregameUrl);
                }
                if(ckey == 7){//回到游戏
                	CGame.setState(CGame.previousState);
                }
        	}else{
                if (ckey == 6){//ok
                	CGame.exit();
                }
                if(ckey == 7){//回到游戏
                	CGame.setState(CGame.previousState);
                }
        	}
        }
    }

	private static boolean isPromptOn = false;
	
	/**绘制消费提示界面**/
	public static void paintPrompt(Graphics g, int command, int i, boolean flag){
        if(CGame.running){
            CGame.clearScreen(g, 0);
            
            String lines[] = new String[3];//消息界面内容
            g.setColor(0xffffff);
            // Anchor 3 is HCENTER|VCENTER, centring the image on (200, 120). The text uses 33,
            // HCENTER|BOTTOM.
            g.drawImage(moreGameImage, 200, 120, 3);
            lines[0] = "你确定访问";
            lines[1] = "游戏频道";
            lines[2] = " 并退出游戏？";
            
            for(int j = 0; j < lines.length; j++)
            {
                // Each line's bottom edge moves down by the font height plus one: with a 15-pixel
                // font, the lines end at y 120, 136 and 152.
                g.drawString(lines[j], 200, 120 + (g.getFont().getHeight() + 1) * j, 33);
            }

            // Anchors 36 and 40 are LEFT|BOTTOM and RIGHT|BOTTOM, putting the two labels in the
            // lower corners.
            g.drawString("确定", 5, 235, 36);
            g.drawString("返回", 395, 235, 40);
        }
    }
	
	private static Image moreGameImage = null;
	public static void releaseMoreGameImage(){
		moreGameImage = null;
	}
	
	/**
	 * Right and bottom edges of the soft-key touch zones handleTouch uses when no prompt is shown.
	 */
	private static int backKeyRight = 210;
    private static int softKeyBottom = 150;

    private static String gamename = "ACTIVE";
    private static boolean isprompt = false;

    public static void showPrompt()	{
    	SoundManager.stopSound(0);
        if(borderImage == null)
            borderImage = ImageLoader.loadImage("border");//边框
        if(messageImage == null)
            messageImage = ImageLoader.loadImage("message");//消息框里的小容器
        isprompt = true;
        // The first configured product type is the one priced and purchased; it stays in
        // producttype until the next call.
        producttype = CGame.productTypes[0];
        charge.setPrice(2.0F, producttype);
        ImageLoader.openPurchase(producttype, ChargeData.config, 400);
    }
    public static void hidePrompt(){
        // Only borderImage is dropped, so the next showPrompt reloads it while messageImage is
        // kept.
        borderImage = null;
        isprompt = true;
    }
    
    private static String producttype = "";
}
