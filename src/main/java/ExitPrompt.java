/*
 * Builds a full-screen page of centred white text on black, then waits for a soft key to end the
 * game. The constructor builds the lines and pushes the prompt onto the menu's screen stack
 * itself. paint draws the lines and the title bar, and handleKey clears GameContext.active.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ExitPrompt implements ScreenLayer {
	public String[] notes;
	public ExitPrompt(){
		String quitNote=GameContext.getSetting("quitNote");
		if(quitNote!=null){
			// Splits quitNote into 8-character lines, rounding up. A 20-character note gives 3
			// lines: 0–8, 8–16 and the last 4 characters.
			notes=new String[(quitNote.length()+7)/8];
			for(int i=0;i<notes.length;++i){
				if(i*8+8>=quitNote.length()){
					notes[i]=quitNote.substring(8*i);
					break;
				}
				notes[i]=quitNote.substring(i*8,i*8+8);
			}
		}else{
			String toVer=GameContext.getVersion(null);
			toVer=toVer.substring(0,3);
			// The fourth line is added only when lastVersion is neither the first three characters
			// of the version nor the empty literal.
			if(ChatScreen.lastVersion.equals(toVer) || ChatScreen.lastVersion=="") {
				notes=new String[3];
				notes[0]="访问手机游戏专业网站";
				notes[1]="下载更多免费";
				notes[2]="精彩游戏和实用程序";
			}else{
				notes=new String[4];
				notes[0]="访问手机游戏专业网站";
				notes[1]="下载更多免费";
				notes[2]="精彩游戏和实用程序";
				notes[3]="您的客户端不是最新版本";
			}
		}
		GameContext.menu.screenStack.addElement(this);
	}
	public final byte handleCommands(Vector commands) {
		return 0;
	}

	/**
	 * Key -21 opens the exit page, then stops the game. If the request throws, the game keeps
	 * running. Key -22 closes the network connection before it stops. Both return -1000.
	 */
	public final int handleKey(int keyCode) {
		if(keyCode==-21){
			try{
				GameContext.midlet.platformRequest("http://portal.example/exit.jsp?ver="+GameContext.getVersion(null));
				GameContext.active=false;
			}catch(Exception exception){}
		}else if(keyCode==-22){
			if(GameContext.network!=null){
				GameContext.network.close();
				GameContext.network=null;
			}
			GameContext.active=false;
		}
		// Every key code returns -1000, not only the two handled above.
		return -1000;
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0,0,GameContext.screenWidth,GameContext.screenHeight);
		graphics.setColor(0x000000);
		graphics.fillRect(0,0,GameContext.screenWidth,GameContext.screenHeight);
		graphics.setColor(0xffffff);
		// Integer division centres the block only roughly. With 3 lines, a 208-pixel screen and a
		// 16-pixel font, drawing starts at 104-16=88.
		int y=GameContext.screenHeight/2-notes.length/2*GameContext.fontHeight;
		for(int i=0;i<notes.length;++i){
			graphics.drawString(notes[i],GameContext.screenWidth/2,y,Graphics.TOP|Graphics.HCENTER);
			y+=GameContext.fontHeight;
		}
		GameContext.instance.drawTitleBar(graphics,"确定", "取消",false);
	}
}
