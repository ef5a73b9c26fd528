import javax.microedition.lcdui.Graphics;

public final class AnimatedLabel {
	public int x;
	public int y;
	public int width;
	public String text;
	public int targetX;
	public int targetY;
	public int steps;
	public int easing=0;
	public int period=1;

	public String symbol;
	public byte symbolCode;
	
	public final boolean drawStep(Graphics graphics,int frame){
		if(symbol!=null){
			GameContext.instance.drawNumber(graphics,x,y,symbol,symbolCode);
		}else{
			graphics.setClip(x,y,width,30);
			graphics.setColor(0x000000);
			graphics.drawString(text,x+1,y+1,Graphics.LEFT|Graphics.TOP);
			graphics.setColor(0xffffff);
			graphics.drawString(text,x,y,Graphics.LEFT|Graphics.TOP);
		}
		// The target is approached once every period frames. Each move covers 1/steps of the
		// remaining distance, and steps is capped at the larger of the two axis gaps.
		if(frame % period==0){
			if(easing>0){
				int dx=Math.abs(targetX-x);
				int dy=Math.abs(targetY-y);
				if(steps>dx && steps>dy){
					steps=dx>dy?dx:dy;
				}
				if(steps>0){
					x+=(targetX-x)/steps;
					y+=(targetY-y)/steps;
				}
			}
			steps--;
		}
		// The animation reports it is finished once steps reaches 0, also when a label already at
		// its target had steps capped to 0 or was started with none.
		if(steps<=0) return true;
		return false;
	}

	public final int measureWidth(){
		if(symbol!=null){
			// Symbols are measured at a fixed 7 pixels per character.
			width=7*(symbol.length());
		}else width=GameContext.font.stringWidth(text);
		return width;
	}
}
