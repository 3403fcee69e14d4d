/*
 * Lets the player type a name of up to eight capital letters and draws it with a blinking cursor.
 * handleTap matches a tap against fixed screen rectangles laid out as QWERTY rows, or against a
 * delete area that removes the last letter straight away. A tapped letter is only marked as
 * pending in selectedIndex and keyPressed; update appends it to nameBuffer on a later call, when
 * blinkCounter reaches 3. name is kept equal to nameBuffer's text, and name, nameBuffer,
 * letterCount and keyPressed are static, so every instance shares them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class NameEntryScreen {
    private BottleShooterCanvas canvas;
    /**
     * Set by a tap and cleared by update once the pending letter is handled; static, so shared by
     * all instances.
     */
    private static boolean keyPressed = false;
    /**
     * Tells the keypad cases in handleTap whether the next press keeps stepping through the
     * current key's letters or restarts at its first letter.
     */
    private boolean cycling = false;
    /**
     * Number of letters entered, capped at 8 by update; the delete path uses it to trim name.
     */
    public static byte letterCount = 0;
    /**
     * Index into alphabet of the pending letter, with -2 meaning none; it must be 0 to 25 whenever
     * keyPressed is true, because update indexes alphabet with it.
     */
    private int selectedIndex = -2;
    
    /**
     * Index i is the letter handleTap assigns to its i-th region, so 0 is A and 25 is Z.
     */
    private char[] alphabet = {
        'A', 'B', 'C', 'D', 'E',
        'F', 'G', 'H', 'I', 'J',
        'K', 'L', 'M', 'N', 'O',
        'P', 'Q', 'R', 'S', 'T',
        'U', 'V', 'W', 'X', 'Y', 'Z'
    };
    
    public static String name = "";
    public static StringBuffer nameBuffer = new StringBuffer();
    /**
     * Shared by update and drawName: update steps it through 1, 2, 3, and drawName shows the
     * cursor while it is below 3.
     */
    private int blinkCounter = 0;

    public NameEntryScreen(BottleShooterCanvas canvas){
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,  Font.SIZE_SMALL);
        this.canvas = canvas;
    }
    
    public final void update(){
        // Wrapping at 3 before the increment keeps the counter cycling. For example, after a
        // letter resets it to 0, the next calls give 1, 2, 3, then 1 again.
        if(blinkCounter == 3){
            blinkCounter = 0;
        }
        
        blinkCounter++;
        
        // A tap is acted on only when the counter reaches 3, so the letter can appear up to three
        // calls after the tap.
        if(keyPressed && blinkCounter >= 3){
                
    		// Letters past the eighth are dropped, but the pending tap is still cleared below.
    		if(letterCount < 8){
    		
                	// append returns the same buffer, so name becomes its full text, including the
                	// new letter.
                	name = nameBuffer.append(alphabet[selectedIndex]).toString();
    			letterCount++;
    		}
            
            blinkCounter = 0;
            keyPressed = false;
            
            // Indices 0 and 1 go back to -2, a value the KEY_NUM2 case treats as outside its
            // range, so its next press starts again at A; other indices stay as they are.
            if(selectedIndex < 2){
                selectedIndex = -2;
            }
        }
        
        // Gives other threads a chance to run before returning.
        Thread.yield();
    }
    
    public final void drawName(int x, int y, Graphics graphics){
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        graphics.setColor(0xffffff);
        // The title is centred on the screen width taken from BottleShooterCanvas.
        graphics.drawString("Enter your name",BottleShooterCanvas.screenWidth / 2,60,Graphics.TOP | Graphics.HCENTER);
        
        //name 
        graphics.setColor(0xffffff);
        
        // The underscore cursor is offered only while fewer than eight letters are entered, so a
        // full name shows none.
        if (name.length() < 8) {
        	// The cursor is drawn while blinkCounter is 0, 1 or 2, so it vanishes on the calls
        	// where update has left the counter at 3.
        	if (blinkCounter < 3) {
        		graphics.drawString(name + "_", 75, 85, Graphics.TOP | Graphics.LEFT);
        	} else if (blinkCounter > 5) {
        		blinkCounter = 0; 
        	}
        }

        // Always drawn at the same spot as the cursor string, so the name stays visible while the
        // cursor blinks.
        graphics.drawString(name, 75, 85, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tests the tap against each letter rectangle in turn, in rows at y 125 to 150 (Q to P), 155
     * to 190 (A to L) and 193 to 220 (Z to M). For example, a tap at (30, 170) meets 20 <= x < 50
     * and 155 <= y < 190, which selects index 0, the letter A.
     */
    public final void handleTap(int x, int y){
         
       	if (x >= 20 && x < 50 && y >= 155 && y < 190){
                selectedIndex = 0;
                keyPressed = true; 
		// Moving the point to (-1, -1) makes every later test fail, so one tap selects at most one
		// letter and never also hits delete.
		x = -1;
		y = -1;
	}
        
        if (x >= 125 && x < 150 && y >= 193 && y < 220){
                selectedIndex = 1;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
        
       	if (x >= 78 && x < 100 && y >= 193 && y <= 220){
                selectedIndex = 2;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
               
       	if (x >= 72 && x < 94 && y >= 155 && y <= 190){
                selectedIndex = 3;
                keyPressed = true; 
		x = -1;
		y = -1;
	}		
        
        if (x >= 60 && x < 85 && y >= 125 && y <= 150){
                selectedIndex = 4;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
              
       	if (x >= 96 && x < 115 && y >=  155 && y < 190){
                selectedIndex = 5;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
               
       	if (x >= 116 && x < 136 && y >= 155 && y < 190){
                selectedIndex = 6;
                keyPressed = true; 
		x = -1;
		y = -1;
	}
        
	if (x >= 138 && x < 160 && y >= 155 && y < 190){
                selectedIndex = 7;
                keyPressed = true; 
		x = -1;
		y = -1;
        }

        if (x >= 168 && x < 185 && y >= 125 && y < 150){
                selectedIndex = 8;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
        
        
        if (x >= 162 && x < 176 && y >= 155 && y < 190){
                selectedIndex = 9;
                keyPressed = true; 
		x = -1;
		y = -1;
        }

        if (x >= 178 && x < 200 && y >= 155 && y < 190){
                selectedIndex = 10;
                keyPressed = true; 
		x = -1;
		y = -1;
        }

	if (x >= 201 && x < 220 && y >= 155 && y < 190){
                selectedIndex = 11;
                keyPressed = true; 
		x = -1;
		y = -1;
	}
        
        if (x >= 175 && x < 210 && y >= 193 && y < 220){
                selectedIndex = 12;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
                
       	if (x >= 150 && x < 175 && y >= 193 && y < 220){
                selectedIndex = 13;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
                
       	if (x >= 187 && x < 205 && y >= 125 && y < 148){	
                selectedIndex = 14;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
                
       	if (x >= 208 && x < 232 && y >= 125 && y < 150){
                selectedIndex = 15;
                keyPressed = true; 
		x = -1;
		y = -1;
		}
                
	if (x >= 0 && x < 26 && y >= 127 && y < 150){
                selectedIndex = 16;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
                
       	if (x >= 85 && x < 102 && y >= 125 && y < 150){
                selectedIndex = 17;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
                
       	if (x >= 50 && x < 70 && y >= 155 && y < 190){	
                selectedIndex = 18;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
                
       	if (x >= 105 && x < 120 && y >= 127 && y < 150){	
                selectedIndex = 19;
                keyPressed = true; 
		x = -1;
		y = -1;
		}
                
        if (x >= 143 && x < 165 && y >= 125 && y < 150){
                selectedIndex = 20;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
                
       	if (x >= 100 && x < 123 && y >= 193 && y < 220){
                selectedIndex = 21;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
                
       	if (x >= 28 && x < 57 && y >= 125 && y < 150){	
                selectedIndex = 22;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
                
       	if (x >= 56 && x < 78 && y >= 193 && y < 220){
                selectedIndex = 23;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
                
       	if (x >= 123 && x < 141 && y >= 125 && y < 150){
                selectedIndex = 24;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
                
    	if (x >= 33 && x <= 53 && y >= 193 && y < 220){
                selectedIndex = 25;
                keyPressed = true; 
		x = -1;
		y = -1;
        }
        
        //delete button
        if (x > 75 && x < 165 && y > 235 && y < 280) {
		// keyCode is fixed at -7, so the -7/-22 branch below is the one that matches, and it
		// removes the last letter.
		int keyCode = -7;
    		
    		if ((keyCode == -6) || (keyCode == -21)) {
    			
			if (letterCount > 0) {
				letterCount = 0;
			}
		}
		
		if ((keyCode == -7) || (keyCode == -22)) {
			// Deleting from an empty name does nothing, so letterCount never drops below 0.
			if (letterCount > 0) {
				
	    			if (letterCount > 0) {
	    				letterCount--;
	    			}
				
	    			// A pending A or B is cancelled, so update will not append it after the
	    			// deletion; a pending index of 2 or more is left as it is.
	    			if (selectedIndex < 2) {
	                		selectedIndex = -2;
	                		keyPressed = false;
	            		}
				
				// Restarting the blink counter shows the cursor and delays any remaining pending
				// letter by up to three update calls.
				blinkCounter = 0;
    				// name is cut to letterCount characters, matching the buffer after its last
    				// character is removed. For example, "BOB" with letterCount now 2 becomes
    				// "BO".
    				name = name.substring(0, letterCount);
				
				// The guard keeps deleteCharAt from throwing on an empty buffer.
				if(nameBuffer.length() > 0){
					nameBuffer.deleteCharAt(nameBuffer.length() - 1);
				}
			}
		}
		
    		// Each keypad case steps selectedIndex through its phone-key letters on successive
    		// presses and sets keyPressed: KEY_NUM2 gives 0 to 2 (A to C), KEY_NUM3 3 to 5,
    		// KEY_NUM4 6 to 8, KEY_NUM5 9 to 11, KEY_NUM6 12 to 14, KEY_NUM7 15 to 18, KEY_NUM8 19
    		// to 21 and KEY_NUM9 22 to 25.
    		switch (keyCode) {
    			// From an index outside 18 to 20, or after the cycle has ended, the index is set
    			// to 18 and then incremented, so the first press gives 19 (T). Further presses
    			// give 20 and then 21, where cycling ends and the next press restarts at 19.
    			case Canvas.KEY_NUM8:
              
    				if (selectedIndex >= 21){
                			cycling = false;
                		}
                		
				if (selectedIndex < 18){
                			cycling = false;
                		}
                		
                		if (cycling == false){
                			selectedIndex = 18;
                			cycling = true;
                		}
                		
                		if (cycling == true){
                    			selectedIndex++;
                    			
                    			// Reaching the group's last index ends the cycle, so the following
                    			// press wraps back to the group's first letter.
                    			if (selectedIndex >= 21){
                        			cycling = false;
                    			}
                    
					keyPressed = true;
                    		}
                
                	break;
                
    			case Canvas.KEY_NUM5:
                
                		if (selectedIndex >= 11){
                			cycling = false;
                		}
                		
				if (selectedIndex < 8){
                			cycling = false;
                		}
                		
                		if (cycling == false){
                			selectedIndex = 8;
                			cycling = true;
                		}
                		
                		if (cycling == true){
                    			selectedIndex++;
                    			
                    			if (selectedIndex >= 11){
                        			cycling = false;
                    			}
                    
					keyPressed = true;
                    		}
                	
                	break;
                
			case Canvas.KEY_NUM3:
                
                		if (selectedIndex >= 5){
                			cycling = false;
                		}
                		
				if (selectedIndex < 2){
                			cycling = false;
                		}
                		
                		if (cycling == false){
                			selectedIndex = 2;
                			cycling = true;
                		}
                		
                		if (cycling == true){
                    			selectedIndex++;
                    			
                    			if (selectedIndex >= 5){
                        			cycling = false;
                    			}
                    
					keyPressed = true;
                      		}
                
                	break;
                
			case Canvas.KEY_NUM2:
                		
                		if (selectedIndex >= 2){
					cycling = false;
				}
                    		
                		// The -2 that update leaves after A or B, or any other value below -1,
                		// restarts this group at A.
                		if (selectedIndex < -1){
					cycling = false;
				}
                    		
                		if (cycling == false){
					selectedIndex = -1;
					cycling = true;
                		}
                    		
                		if (cycling == true){
					selectedIndex++;
					
					if (selectedIndex >= 2){
						cycling = false;
					}
                        
               				keyPressed = true;
               			}
           		       
                	break;
            	
			// This group spans four indices, 22 to 25 (W to Z), so the cycle stops only at 25.
			case Canvas.KEY_NUM9:
                    		
                    		if (selectedIndex >= 25){
					cycling = false;
				}
                    		
				if (selectedIndex < 21){
					cycling = false;
				}
                    		
                    		if (cycling == false){
					selectedIndex = 21;
					cycling = true;
                    		}
               
                    		if (cycling == true){
					selectedIndex++;
					
					if (selectedIndex >= 25){
						cycling = false;
					}
                        
                			keyPressed = true;
                		}
                
                	break;
                
			case Canvas.KEY_NUM4:
                
                		if (selectedIndex >= 8){
                			cycling = false;
                		}
                		
				if (selectedIndex < 5){
                			cycling = false;
                		}
                		
                		if (cycling == false){
                			selectedIndex = 5;
                			cycling = true;
                		}
                		
                		if (cycling == true){
                    			selectedIndex++;
                    			
                    			if (selectedIndex >= 8){
                        			cycling = false;
                    			}
                    
					keyPressed = true;
                    		}
                
                	break;
                
			case Canvas.KEY_NUM6:
                    		
                    		if (selectedIndex >= 14){
					cycling = false;
                    		}
                    
				if (selectedIndex < 11){
					cycling = false;
                    		}
                    
				if (cycling == false){
					selectedIndex = 11;
					cycling = true;
                    		}
                    
				if (cycling == true){
					selectedIndex++;
					
					if (selectedIndex >= 14){
						cycling = false;
					}
                        
                			keyPressed = true;
                    		}
                	break;
                
			// Like KEY_NUM9, this group has four letters, 15 to 18 (P to S).
			case Canvas.KEY_NUM7:
                    		if (selectedIndex >= 18){
					cycling = false;
                    		}
                    
				if (selectedIndex < 14){
					cycling = false;
                    		}
                    
				if (cycling == false){
					selectedIndex = 14;
					cycling = true;
                    		}
                    
				if (cycling == true){
					selectedIndex++;
					
					if (selectedIndex >= 18){
						cycling = false;
					}
                        
                			keyPressed = true;
                		}
               		break;
            }	
        
        	// Only the delete path calls the canvas's refresh; letter taps are picked up later by
        	// update.
        	canvas.refresh();
        }
    }
}
