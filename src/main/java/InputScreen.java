/*
 * Turns a template string into an input screen, either a Form of TextFields or a single TextBox,
 * and sends what the user typed through GameContext.sendCommand. parseTemplate reads the options
 * before the first '>', builds and shows the screen, and registers this object for its commands.
 * commandAction joins and filters the values and sends prefix plus value. The Canvas itself is an
 * emoticon picker: paint shows nine icons per page, and keyPressed appends the chosen {name} and
 * returns to the input screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputScreen extends Canvas implements CommandListener{
	public String prefix="";
	public Displayable screen;
	public TextField[] fields;
	public boolean emoticons;
	public int page;
	public boolean boxMode;
	public String template;
	public boolean numeric=false;
	public InputScreen(){
		
	}
	public final void parseTemplate(String spec){
		template=spec;
		// Character 6 gives the field count when it is '1' through '8', and options then start at
		// 7. Otherwise there is one field and options start at 6.
		int p=7;
		int headerEnd=spec.indexOf('>');
		char c=spec.charAt(6);
		if(c>'0' && c<'9'){
			fields=new TextField[c-'0'];
		}else{
			fields=new TextField[1];
			p--;
		}
		for(int i=0;i<fields.length;++i){
			fields[i]=new TextField("","",500,TextField.ANY);
		}
		String title="";
		String footer=null;
		numeric=false;
		int type=TextField.ANY;
		int maxSize=32;
		// Each pass jumps past the next ')'. If none is left, indexOf returns -1, so p becomes 0
		// and the loop goes on from the start, ending only when p reaches headerEnd or beyond.
		while(p>=0 && p<headerEnd){
			// Options are parenthesised: (x:prefix), (t:title), (@) for emoticons, (num…) and
			// (phone…) with an optional -n field index, and (box). Any other group is (size) or
			// (size-n).
			if(spec.startsWith("(x:",p)){
				prefix=spec.substring(p+3,spec.indexOf(')',p));
			}else if(spec.startsWith("(t:",p)){
				title=spec.substring(p+3,spec.indexOf(')',p));
			}else if(spec.startsWith("(@)",p)){
				emoticons=true;
			}else if(spec.startsWith("(num",p)){
				fields[readFieldIndex(spec,p)].setConstraints(TextField.NUMERIC);
				numeric=true;
			}else if(spec.startsWith("(phone",p)){
				fields[readFieldIndex(spec,p)].setConstraints(TextField.PHONENUMBER);
				type=TextField.PHONENUMBER;			
			}else if(spec.startsWith("(box)",p)){
				boxMode=true;
			}else if(spec.startsWith("(",p)){
				// For "(12-1)" the size ends at '-', giving 12 for field 1. For "(12)" it ends at
				// ')', giving 12 for field 0. The last size also becomes the TextBox capacity.
				int sizeEnd=spec.indexOf('-',p);
				if(sizeEnd<0 || sizeEnd>spec.indexOf(')',p)) sizeEnd=spec.indexOf(')',p);
				int fieldSize=Integer.parseInt(spec.substring(p+1,sizeEnd));
				fields[readFieldIndex(spec,p)].setMaxSize(fieldSize);
				maxSize=fieldSize;
			}
			p=spec.indexOf(')',p)+1;
		}
		if(!boxMode){
			// Text after char 31 becomes a footer item and is cut off, so it is not read as a
			// field entry.
			int footerStart=spec.indexOf((char)31,headerEnd);
			if(footerStart>0){
				footer=spec.substring(footerStart+1);
				spec=spec.substring(0,footerStart);
			}
			// Entries after '>' are separated by char 30. Each is a label, optionally followed by
			// char 29 and an initial value. Entries past the field count are ignored.
			DelimitedReader.setSource(spec,headerEnd+1,"\u001e");
			String entry;
			int i=0;
			while((entry=DelimitedReader.next())!=null){
				int valueSep=entry.indexOf((char)29);
				if(valueSep>0){
					fields[i].setLabel(entry.substring(0,valueSep));
					int constraints=fields[i].getConstraints();
					// Constraints are lifted while the value is set, because MIDP rejects
					// setString text that breaks NUMERIC or PHONENUMBER rules; they are restored
					// afterwards.
					fields[i].setConstraints(TextField.ANY);
					fields[i].setString(entry.substring(valueSep+1));
					fields[i].setConstraints(constraints);
				}else{
					fields[i].setLabel(entry);
				}
				i++;
				if(i==fields.length) break;
			}

			Form form=new Form(title);
			for(i=0;i<fields.length;++i){
				form.append(fields[i]);
			}
			if(footer!=null){
				form.append(footer);
			}
			screen=form;
			
			//显示聊天记录
			if(GameContext.menu.mode==1 && ChatChannels.currentChannel!=0 && ChatChannels.currentChannel!=1){
				Vector messages=GameContext.menu.channelList.channelMessages[ChatChannels.currentChannel];
				if(messages.size()>0){
					int size=messages.size();
					int start=size-5<0?0:size-5;
					StringBuffer buffer=new StringBuffer();
					int prev=start;
					for(int j=start;j<size;++j){
						if(j==prev){
							buffer=new StringBuffer();
							buffer.append(((RichText)(messages.elementAt(j))).plain);
							if(j>=size-1){
								form.append(buffer.toString());
							}
						}else if(((RichText)(messages.elementAt(j))).channelMark==((RichText)(messages.elementAt(j-1))).channelMark){
							buffer.append(((RichText)(messages.elementAt(j))).plain);
							if(j>=size-1){
								form.append(buffer.toString());
							}
						}else{
							form.append(buffer.toString());
							prev=j;
							// Stepping j back makes the next pass start a new group at this
							// message.
							j--;
						}
					}

				}
			}
			
		}else{
			// PHONENUMBER takes precedence over NUMERIC when both options appear.
			TextBox box=new TextBox(title,"",maxSize,TextField.ANY);
			if(type!=TextField.ANY){
				box.setConstraints(type);
			}else if(numeric){
				box.setConstraints(TextField.NUMERIC);
			}
			// Either branch replaces the (t:) title. The text after '>' is the title, and any text
			// after char 29 becomes the initial content.
			int titleEnd=(spec=spec.substring(headerEnd+1)).indexOf((char)29);
			if(titleEnd>0){
				box.setTitle(spec.substring(0,titleEnd));
				box.setString(spec.substring(titleEnd+1));
			}else{
				box.setTitle(spec);
			}
			screen=box;
		}
		screen.addCommand(new Command("确定",Command.OK,1));
		if(emoticons) screen.addCommand(new Command("表情",Command.BACK,2));
		screen.setCommandListener(this);
		GameContext.setScreen(screen);
	}

	private static int readFieldIndex(String template,int position){
      int p=template.indexOf(')',position)-1;
      char c=template.charAt(p);
      if(c>='0' && c<='9' && template.charAt(p-1)=='-') return template.charAt(p)-'0';
      return 0;
	}

	/**
	 * From Command Listener.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if(displayable==screen){
			if("确定".equals(command.getLabel())){
				GameContext.setScreen(GameContext.instance);
				String value;
				if(boxMode){
					value=filterText(((TextBox)screen).getString());
				}else{
					value=filterText(fields[0].getString());
					// Values are joined with char 30, the same separator the template uses between
					// entries.
					for(int i=1;i<fields.length;++i){
						value+=(char)30+filterText(fields[i].getString());
					}
				}
				// An empty value is not sent when the prefix starts with chatfb, though the game
				// canvas is already shown.
				if("".equals(value) && prefix.startsWith("chatfb")) return;
				// Only the first character is checked. A non-digit rebuilds the screen from the
				// saved template with fresh fields.
				if(numeric && value.length()>0 && (value.charAt(0)<'0' || value.charAt(0)>'9')){
					parseTemplate(template);
					return;
				}
				String toSend=prefix+value;
				// When both the prefix and the value are empty, "?" is sent.
				if("".equals(toSend)){
					GameContext.sendCommand("?");
				}else{
					GameContext.sendCommand(toSend);
				}
			}else if("表情".equals(command.getLabel())){
				GameContext.setScreen(this);
				this.repaint();
			}
		}
	}

	/**
	 * Removes control characters. Unmatched '}' and '{' are dropped. A {name} token that is not in
	 * iconNames becomes {:-D}.
	 */
	private static String filterText(String text){
		StringBuffer buffer=new StringBuffer(text);
		Vector starts=new Vector();
		for(int i=0;i<buffer.length();++i){
			if(buffer.charAt(i)=='\n' || buffer.charAt(i)=='\r' || buffer.charAt(i)<32){
				buffer.deleteCharAt(i);
				--i;
			}else if(buffer.charAt(i)=='{'){
				starts.addElement(new Integer(i));
			}else if(buffer.charAt(i)=='}'){
				if(starts.size()==0){
					buffer.deleteCharAt(i);
					--i;
				}else{
					// The most recent unmatched '{' pairs with this '}', so in "{a{smile}}" the
					// inner pair is checked first.
					int start=((Integer)starts.lastElement()).intValue();
					starts.removeElementAt(starts.size()-1);
					String symbol=buffer.toString().substring(start+1,i);
					boolean found=false;
					for(int j=0;j<GameContext.iconNames.length;++j){
						if(symbol.equals(GameContext.iconNames[j])){
							found=true;
							break;
						}
					}
					if(found==false){
						buffer.delete(start,i+1);
						buffer.insert(start,"{:-D}");
						// For "{abc}" at start 0, the token becomes "{:-D}" and i is set to 4, the
						// new '}', so scanning resumes after it.
						i=start+4;
					}
				}
			}
		}
		// Leftover '{' characters are removed from the last one back, so the earlier stored
		// positions stay valid.
		while(starts.size()>0){
			buffer.deleteCharAt(((Integer)starts.lastElement()).intValue());
			starts.removeElementAt(starts.size()-1);
		}
		return buffer.toString();
	}
	
	
	public final void paint(Graphics graphics) {
		int boxWidth=100;
		int boxHeight=100;
		if(boxHeight>getHeight()) boxHeight=getHeight();
		// Two font heights are reserved and the rest is split into three rows. With a 16-pixel
		// font, (100-32)/3 gives 22.
		int cellHeight=(boxHeight-2*GameContext.fontHeight)/3;
		int boxX=(getWidth()-boxWidth)/2;
		int boxY=(getHeight()-boxHeight)/2;
		graphics.setColor(0xffffff);
		graphics.fillRect(boxX,boxY,boxWidth,boxHeight);
		graphics.setColor(0);
		graphics.drawRect(boxX,boxY,boxWidth-1,boxHeight-1);
		graphics.fillRect(boxX+2,boxY+2,boxWidth-4,GameContext.fontHeight+3);
		graphics.setColor(0xffffff);
		graphics.drawString("按数字键选择",getWidth()/2,boxY+2,Graphics.HCENTER|Graphics.TOP);
		graphics.setColor(0);
		int y=boxY+5+2+GameContext.fontHeight;
		for(int i=0;i<3;++i){
			int x=boxX+2;
			for(int j=0;j<3;++j){
				// Cells are 33 pixels apart: the digit, the icon 10 pixels to its right, then 23
				// more to the next cell. The icon index is page*9+i*3+j.
				graphics.setClip(x,y,33,cellHeight);
				graphics.drawString(String.valueOf(i*3+j+1),x,y,Graphics.LEFT|Graphics.TOP);
				x+=10;
				GameContext.instance.drawIcon(graphics,x,y,page*9+i*3+j);
				x+=24-1;
			}
			y+=cellHeight;
		}
		GameContext.instance.drawSign(graphics,boxX+2,boxY+boxHeight-11,0);
		GameContext.instance.drawSign(graphics,boxX+87,boxY+boxHeight-11,1);
	}
	
	public final void keyPressed(int keyCode) {
		if(keyCode>='1' && keyCode<='9'){
			// Digit keys 1 to 9 pick iconNames[page*9 + key-1]. For example, key '3' on page 1
			// gives 11. If the result would go past the field's maximum size, it is dropped.
			String newText=fields[0].getString()+"{"+GameContext.iconNames[keyCode-'1'+page*9]+"}";			
			// newText is first built from the first field. In box mode it is rebuilt from the box
			// text instead.
			if(boxMode){
				TextBox box=(TextBox)screen;
				newText=box.getString()+"{"+GameContext.iconNames[keyCode-'1'+page*9]+"}";
				if(newText.length()<=box.getMaxSize()) box.setString(newText);
			}else if(newText.length()<=fields[0].getMaxSize()) fields[0].setString(newText);
			GameContext.setScreen(screen);
		}else if(keyCode==-21 || keyCode==-22){
			GameContext.setScreen(screen);
		}else if(keyCode==-3 || keyCode==Canvas.KEY_NUM4 || keyCode==-4 || keyCode==Canvas.KEY_NUM6 || keyCode==-2 || keyCode==-5){
			// Direction keys and 4/6 toggle page between 0 and 1, which gives two sets of nine
			// icons.
			page=1-page;
			this.repaint();
		}
	}
}
