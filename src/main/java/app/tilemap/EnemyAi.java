/*
 * Runs the per-frame logic for one pool of sprites addressed by slot index: enemies, scripted
 * characters, projectiles, pickups and level props. update is the entry point for each slot. It
 * animates the slot, runs a one-time setup keyed on an unset home position, then sends ids below
 * 100 (plus the 601/10 platform) to runBehavior and ids 101–605 to applyEffect. Per-slot state
 * lives in the short array from getStats, and slots 15–24 mean different things for different ids.
 * Partner and counter fields often hold slot indices into the other GameCanvas pools (npcs,
 * effects, objects), so those pools and Game's statics act as shared state that the behaviours
 * read and write each frame.
 */
package app.tilemap;

import java.util.Random;

public class EnemyAi extends Sprite{

	private short counter = 0;
	/**
	 * Map width in tiles, used only by isBlocked for the right edge: with 150 columns any x above
	 * 149*16 = 2384 counts as blocked.
	 */
	private short mapColumns = 150;
	/**
	 * Shared source for AI choices and debris scatter; nextInt()%n can be negative, so scatter
	 * offsets fall in -29..29 and the choice switches wrap it in Math.abs.
	 */
	private Random random= new Random();

	/**
	 * Health is stats slot 0; reduceHealth subtracts, so a negative amount raises it, which is how
	 * setup for id 5 sets health to exactly 100 (health 40 minus (40-100) = 100).
	 */
	public short getHealth(int index){
		return getStats(index)[0];
	}
	public void reduceHealth(int index, short health){
		getStats(index)[0]-=health;
	}
	public short getAnimFrame(int index){
		return getStats(index)[15];
	}
	public short getAttackCooldown(int index){
		return getStats(index)[16];
	}
	public short getMoveDirection(int index){
		return getStats(index)[17];
	}
	public short getHomeX(int index){
		return getStats(index)[18];
	}
	public void setHomeX(int index, short homeX){
		getStats(index)[18]=homeX;
	}
	public short getHomeY(int index){
		return getStats(index)[19];
	}
	public void setHomeY(int index, short homeY){
		getStats(index)[19]=homeY;
	
	}
	/**
	 * Partner is overloaded per id: a 0/1 alert or activation flag, a running step count, or a
	 * slot index into this pool or another GameCanvas pool.
	 */
	public short getPartner(int index){
		return getStats(index)[20];
	}
	public void setPartner(int index, short partner){
		getStats(index)[20]=partner;
	}
	/**
	 * Timer and counter are general tick fields whose wrap points and meaning are chosen by each
	 * behaviour below.
	 */
	public short getTimer(int index){
		return getStats(index)[21];
	}
	public void setTimer(int index, short timer){
		getStats(index)[21]=timer;
	}
	public short getCounter(int index){
		return getStats(index)[22];
	}
	public void setCounter(int index, short counter){
		getStats(index)[22]=counter;
	}
	/**
	 * For characters, stage is the hurt-blink counter (nonzero while blinking); for the flaming S
	 * it counts successful hits.
	 */
	public short getStage(int index){
		return getStats(index)[23];
	}
	public void setStage(int index, short stage){
		getStats(index)[23]=stage;
	}
	/**
	 * Used by id 5 as the charge acceleration count; it is reset whenever isGrounded returns
	 * false.
	 */
	public void setSecondaryCounter(int index, short value){
		getStats(index)[24]=value;
	}
	public short getSecondaryCounter(int index){
		return getStats(index)[24];
	}
	
	/**
	 * musicTrack is read once here, so the map width used for bounds checks is fixed for the life
	 * of this instance.
	 */
	public EnemyAi(boolean animated) {
		super(animated);

		// later levels use wider maps
		if (Game.musicTrack>=4) {
			
			mapColumns=200;
		}
	}
		
	/**
	 * Any exception from one slot is caught and printed with its id, zid and action, so it does
	 * not propagate out of update to the caller's loop.
	 */
	public void update(int index) {
		try{
		// advance the animation frame unless the game is ending
		if(!GameCanvas.player.ending || getId(index)==301&&getZid(index)==6) {
			updateFrame(index);
		}
		// Dead slots stop here, after animating, so they get neither setup nor behaviour.
		if (!isDead(index)){
			
			// initial action (set home, etc)
			initAction(index);
			
			// The first test wins, so 601/10 goes to runBehavior even though its id is in the
			// effect range; id 100 and ids from 606 up match neither branch.
			if(getId(index)<100||getId(index)==601&&getZid(index)==10){
				// NPC Behavior
				runBehavior(index);
				
			} else if(getId(index)>100&&getId(index)<606){
				// Effect Behavior
				applyEffect(index);
			}

		}
		
		}catch(Exception e){System.out.println("ID:"+getId(index)+",ZID:"+getZid(index)+",Act:"+getAct(index)+",bug:"+e.toString());}
	}

	
	
	/**
	 * The branch runs while home is (0,0); once the current position is stored it is skipped, but
	 * a slot that sits exactly at (0,0) stores (0,0) again and re-enters it on every update.
	 */
	private void initAction(int index) {
		// runs once, while no home position is stored
		if(getHomeX(index)==0 && getHomeY(index)==0){
			// Positions are cast to short, so home coordinates are only exact for values up to
			// 32767.
			setHomeX(index,(short)getX(index));
			setHomeY(index,(short)getY(index)); //save home parameters
			// Only an id 1 still in action 0 is switched to action 3; one created in another
			// action keeps it.
			if(getId(index)==1){
				if(getAct(index)==0){
					setAction(index, 3, 0);
					
				}
			}else if(getId(index)==201&&getZid(index)==4){
				setPartner(index, (short)1);
			}
			else if(getId(index)==601&&getZid(index)==8){
				//this is demian spawner
				GameCanvas.npcs.spawn(getX(index),getY(index), (short)601,(byte)82,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
			}
			else if(getId(index)==101&&getZid(index)==5){
				//this is mace spawner init
				//find demian, set demian as partner
				for(int d=index-10; d<GameCanvas.effects.size(); d++){
					// The search starts ten slots before this one in GameCanvas.effects; a
					// negative start (for example index 4 gives -6) is clamped to 0 on the first
					// pass.
					if(d<0){
						d=0;
					}
			
					// The first effect 604/1 found becomes this slot's partner index.
					if(GameCanvas.effects.getId(d)==604&&GameCanvas.effects.getZid(d)==1){
						setPartner(index,(byte)d);
						break;
					}
				}
			}
			
			else if(getId(index)==603){
				//this is candles init
				for(int d=0; d<GameCanvas.effects.size(); d++){
			
					// The index of the first effect 604/4 is kept in counter; the candle branch
					// later sets that effect's partner to 1 after the third hit.
					if(GameCanvas.effects.getId(d)==604&&GameCanvas.effects.getZid(d)==4){
						setCounter(index,(short)d);
						break;
					}
				}
			}
			else if(getId(index)==301&&getZid(index)==4){
				//flaming s location
				for(int d=0; d<GameCanvas.effects.size(); d++){
			
					if(GameCanvas.effects.getId(d)==604&&GameCanvas.effects.getZid(d)==4){
						// Timer starts at 0 here, so the first 604/4 match only bumps timer to 1
						// and the second match is stored in counter; with a single match counter
						// is left unset and timer stays 1, which the S branch then counts as a hit
						// cooldown.
						if(getTimer(index)>0){
							setCounter(index,(short)d);
							break;
						}else{
							setTimer(index,(short)(getTimer(index)+1));
						}
					}
				}
				// Partner becomes the npcs index of the first 601/10 platform, which the fourth S
				// hit activates by setting that platform's partner to 1.
				for(int d=0; d<GameCanvas.npcs.size(); d++){
			
					if(GameCanvas.npcs.getId(d)==601&&GameCanvas.npcs.getZid(d)==10){
						setPartner(index,(short)d);
						break;
					}
				}
			}else if(getId(index)==401&&getZid(index)==4){
				//shielded guy init
				setAction(index, 6, 0); 
				//set his wood leg as partner
				for(int d=0; d<GameCanvas.objects.size(); d++){
					
					// Partner holds the objects index of the 401/3 variant 4 wood leg, which the
					// trapdoor branch lifts by 8 pixels per press.
					if(GameCanvas.objects.getId(d)==401&&GameCanvas.objects.getZid(d)==3&&GameCanvas.objects.getVariant(d)==4){
						setPartner(index,(short)d);
						break;
						}
					}
			
			}else if(getId(index)==601&&(getZid(index)==9||getZid(index)==91)&&getPartner(index)==0){
				// On track 3 a variant 1 marker stores its own index in the first platform's
				// counter, and the platform's candle check reads that counter as an index into
				// GameCanvas.effects.
				if(Game.musicTrack==3&&getVariant(index)==1){
					
					for(int d=0; d<GameCanvas.npcs.size(); d++){
				
					if(GameCanvas.npcs.getId(d)==601&&GameCanvas.npcs.getZid(d)==10){
						GameCanvas.npcs.setCounter(d,(short)index);
						break;
						}
					}
			
				}
				
				for(int d=0; d<GameCanvas.npcs.size(); d++){
				
					// On track 2 the marker pairs with the platform whose variant matches its own.
					if(Game.musicTrack==2&&GameCanvas.npcs.getId(d)==601&&GameCanvas.npcs.getZid(d)==10&&GameCanvas.npcs.getVariant(d)==getVariant(index)){
						setPartner(index,(short)d);
						if(getZid(index)==91){
							GameCanvas.npcs.setPartner(d,(short)1);

						}
						
						break;
						}
				}
				
				//bloodstains
				for(int d=0; d<GameCanvas.objects.size(); d++){
					// On tracks 1, 3 and 4–5 the marker pairs with the first 101/6, 301/3 or 401/3
					// object of the same variant, and only one branch can match per track.
					if(Game.musicTrack==1&&GameCanvas.objects.getId(d)==101&&GameCanvas.objects.getZid(d)==6&&GameCanvas.objects.getVariant(d)==getVariant(index)){
						
						setPartner(index,(short)d);
						if(getZid(index)==91){
							GameCanvas.objects.setPartner(d,(short)1);
						}
						break;
						
						
					}else if(Game.musicTrack==3&&GameCanvas.objects.getId(d)==301&&GameCanvas.objects.getZid(d)==3&&GameCanvas.objects.getVariant(d)==getVariant(index)){

						setPartner(index,(short)d);
						if(getZid(index)==91){
							GameCanvas.objects.setPartner(d,(short)1);
						}
						break;
					}else if((Game.musicTrack==4||Game.musicTrack==5)&&GameCanvas.objects.getId(d)==401&&GameCanvas.objects.getZid(d)==3&&GameCanvas.objects.getVariant(d)==getVariant(index)){
						setPartner(index,(short)d);
						if(getZid(index)==91){
							GameCanvas.objects.setPartner(d,(short)1);
						}
						break;
					}					
					
				
				}
			}
			else if(getId(index)==44){
				//pocketwatch +vampire combo
				//find vampire
				for(int d=index-5; d<size(); d++){
					// Looks in this same pool from five slots back (clamped to 0) for the first id
					// 4; the two slots are linked both ways and both are shifted 190 pixels right.
					if(d<0){
						d=0;
					}
			
					if(getId(d)==4){
						setAction(index, 0, 0); 
						setPartner(d,(short)index);
						setPartner(index,(short)d);
						setAction(d, 2, 0); 
						setPosition(index, getX(index)+190, getY(index));
						setPosition(d, getX(d)+190, getY(d));
						
						
						break;
					}
				}

			}else if(getId(index)==5){
				// set health to 100
				reduceHealth(index, (short)(getHealth(index)-100));
				
			}
			
		}
	}

	/**
	 * Handles the blink and visibility, then the platform special case, then a switch on id; cases
	 * that break rather than return fall through to the shared player-attack check at the end.
	 */
	private void runBehavior(int index) {
		if (isDead(index))
			return;
		
		// Incremented once per living character slot per frame.
		GameCanvas.updateCount++;
		
		// blink while hurt
		if(!GameCanvas.player.ending&&getStage(index)!=0){
			// Stage counts 1..20 and then resets to 0; odd values hide the sprite and even values
			// show it, so one hit gives ten on/off cycles.
			setStage(index, (short)(getStage(index)+1));
			if(getStage(index)>20){
				setStage(index, (short)0);
			}
			if(getStage(index)%2!=0){
				setFlipped(index,  false);
			}else{
				setFlipped(index,  true);
			}
		}
		
		// visible only while inside the viewport
		if(TileMap.relativeX(getX(index)+getBoundX(index)+getBoundWidth(index))>0&&TileMap.relativeX(getX(index)+getBoundX(index))<=176&&TileMap.relativeY(getY(index)+getBoundY(index)+getBoundHeight(index))>0&&TileMap.relativeY(getY(index)+getBoundY(index))<=TileMap.getViewHeight()){
			// Inside the 176-pixel-wide view the sprite is shown only when not blinking, so this
			// does not override the blink toggle.
			if(getStage(index)==0){
				
				setFlipped(index, true);
			}
		}else{
			// Outside the view the sprite is hidden regardless of blinking.
			setFlipped(index, false);
		}
		
		// The lift does nothing during the ending and always returns, so it is never subject to
		// the player-attack check.
		if(getId(index)==601&&getZid(index)==10){
			//Demian platform
			if(GameCanvas.player.ending){
				return;
			}
			// With partner 1 the lift moves 1 pixel per frame: timer 0 rises; once above home it
			// sets timer 1 and descends until a bottom corner touches ground, which sets timer 0
			// again.
			if(getPartner(index)==1){
				if(getY(index)<getHomeY(index)){
					setTimer(index, (short)1);
				}
				if(isBottomLeftBlocked(index)||isBottomRightBlocked(index)){
					setTimer(index, (short)0);
				}
				if(getTimer(index)==0){
					setPosition(index, getX(index), getY(index)-1);
				}
				else{
					setPosition(index, getX(index), getY(index)+1);
				}
				
			}
			//demian collides w candle
			if(Game.musicTrack==3&&GameCanvas.effects.getZid(getCounter(index))==9){
				setTimer(index, (short)0);
				if(getY(index)>getHomeY(index)){
					setPosition(index, getX(index), getY(index)-6);
				}
				return;
			}
			
			// player stands on top
			if(Game.isOverlapping(this, index)&&GameCanvas.player.getY(0)+GameCanvas.player.getBoundY(0)+GameCanvas.player.getBoundHeight(0)-12<=getY(index)+getBoundY(index)){
				// Reached when the player overlaps the lift with feet no more than 12 pixels below
				// its top; action 20 is switched to 21, as in the other landing checks.
				if(GameCanvas.player.getAct(0)==20){
					GameCanvas.player.subState=0;
					GameCanvas.player.setAction(0, 21, 0);
				}
				// Places the player's feet 2 pixels below the lift's top edge so the boxes still
				// overlap next frame and the ride continues.
				GameCanvas.player.setPosition(0, GameCanvas.player.getX(0), getY(index)+getBoundY(index)-GameCanvas.player.getBoundHeight(0)-GameCanvas.player.getBoundY(0)+2);
				GameCanvas.player.targetIndex=index;
				// Only a moving lift scrolls the view, 1 pixel per frame in the lift's direction.
				if(getPartner(index)==1){
					if(getTimer(index)==0){
						TileMap.setScrollDY(-1);
					}
					else{
						TileMap.setScrollDY(1);
					}
					
				}
				GameCanvas.player.chaseSprite(this, index);
			}
			return;
		}
			
		switch (getId(index)) {
		// Timer wraps 0..599, and the think step below acts on multiples of 50.
		case 1: {
			setTimer(index, (short)(getTimer(index)+1));
			if(getTimer(index)>599){
				setTimer(index, (short)0);
			}
			// detection range depends on the variant
			int reach=0;
			// Detection reach comes from the variant (1→40, 2→60, 3→80); any other variant keeps
			// 0, so the range tests below can never pass.
			if(getVariant(index)==1){
				reach=40;
			}
			if(getVariant(index)==2){
				reach=60;
			}
			if(getVariant(index)==3){
				reach=80;
			}
			// Kinds above 50 are scripted and ignore normal AI: 51 and 52 act in fixed phaseTimer
			// windows (26–28, 30–32, 66–68, 70–72), and every kind 51–52 dies with debris once
			// phaseTimer passes 75.
			if(getKind(index)>50){
				if(getKind(index)<53){
					// scripted sequence driven by the phase timer
					if(GameCanvas.player.phaseTimer>25&&GameCanvas.player.phaseTimer<29){
						if(getKind(index)==51&&getAct(index)!=3){
							setAction(index, 3, 0);
						}
					}else if(GameCanvas.player.phaseTimer>29&&GameCanvas.player.phaseTimer<33){
						if(getKind(index)==51&&getAct(index)!=1){
							setAction(index, 1, 0);
						}
					}else if(GameCanvas.player.phaseTimer>65&&GameCanvas.player.phaseTimer<69){
						if(getKind(index)==52&&getAct(index)!=3){
							setFacingLeft(index,true);
							setAction(index, 3, 0);
						}
					}else if(GameCanvas.player.phaseTimer>69&&GameCanvas.player.phaseTimer<73){
						if(getKind(index)==52){
							setDead(index, true);
							GameCanvas.bullets.spawn(getX(index),getY(index), (short)602,(byte)3,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
						}
					}else if(GameCanvas.player.phaseTimer>75){
						setDead(index, true);
						GameCanvas.bullets.spawn(getX(index),getY(index), (short)602,(byte)3,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
					}
				}else{
					// Kinds 53 and up stay pinned to their home x until the ending is running and
					// phaseTimer has reached 2.
					if(!GameCanvas.player.ending||GameCanvas.player.phaseTimer<2){
						setPosition(index,getHomeX(index), getY(index));
						return;
					}
					// Below phase 60 the sprite paces 1 pixel per frame and turns once it is more
					// than 20 pixels from home; 60–67 pushes facing one way, and from 68 it swings
					// the other way until its top-right corner is blocked, then dies with debris.
					if(GameCanvas.player.phaseTimer<60){

						//idle
						if(getX(index)>getHomeX(index)+20){
							setFacingLeft(index,true);
						}
						if(getX(index)<getHomeX(index)-20){
							setFacingLeft(index,false);
						}
						if(isFacingLeft(index)){
							setPosition(index, getX(index)-1, getY(index));
						}
						else{
							setPosition(index, getX(index)+1, getY(index));
						}
					}
					else if(GameCanvas.player.phaseTimer>=60&&GameCanvas.player.phaseTimer<68){
						//push
						setFacingLeft(index,false);
						if(getAct(index)!=3){
							setAction(index, 3, 0);
						}
					}
					else if(GameCanvas.player.phaseTimer>=68){
						//swing
						setFacingLeft(index,true);
						if(getAct(index)!=9){
							setAction(index, 9, 0);
						}
						if(isTopRightBlocked(index)){
							setDead(index, true);
							GameCanvas.bullets.spawn(getX(index),getY(index), (short)602,(byte)3,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
						}

					}
					// update skips updateFrame while the game is ending, so this call is
					// the only thing that animates these scripted enemies.
					updateFrame(index);
				}
				// Every scripted kind returns here, so none of them can be hit by the player.
				return;
			}
			if(GameCanvas.player.ending){
				return;
			}
			// The whole normal AI block runs only when isGrounded returns false and always ends in
			// break; when it returns true only the act 4 contact and act 5 fire checks after the
			// block run.
			if(!isGrounded(index)){
				//fall
				if(!isBottomLeftBlocked(index)&&!isBottomRightBlocked(index)){
					// Drops 4 pixels per frame while both bottom corners are free.
					setPosition(index, getX(index), getY(index)+4);
				}
				//turn around at edges and walls
				if(!isBottomLeftBlocked(index)||isLeftFootBlocked(index)||isTopLeftBlocked(index)){
					// Both turn checks can fire in the same frame; the second runs last, so the
					// facing flag then ends false.
					setFacingLeft(index,true);
				}
				if(!isBottomRightBlocked(index)||isRightFootBlocked(index)||isTopRightBlocked(index)){
					setFacingLeft(index,false);
				}
				// Partner 0 means not yet alerted. The box is |dx| below reach and player y
				// between y-10 and y+20 exclusive; at x=100 with reach 40 the player x must lie
				// strictly between 60 and 140.
				if(getPartner(index)==0&&getX(index)-reach<GameCanvas.player.getX(0)&&getX(index)+reach>GameCanvas.player.getX(0)&&getY(index)-10<GameCanvas.player.getY(0)&&getY(index)+20>GameCanvas.player.getY(0)){
					//detect player
					setAction(index, 3, 0);
					// Partner 1 marks the enemy alerted; the reverse-push branch then reuses it as
					// a step count that starts at 1 and only grows, so it stays nonzero.
					setPartner(index, (short)1);
					if(getX(index)<GameCanvas.player.getX(0)){
						setFacingLeft(index,true);
					}else{
						setFacingLeft(index,false);
					}
					break;
				}
				if(getPartner(index)==0){
					//not detected, idle
					break;
				}
				// In action 6 partner is bumped every 20 counter ticks or whenever a bottom corner
				// is free, and its parity picks a 1-pixel step left or right; after 100 ticks the
				// enemy moves to action 7.
				if(getAct(index)==6){
					//in reverse
					if(getX(index)<GameCanvas.player.getX(0)){
						setFacingLeft(index,true);
					}else{
						setFacingLeft(index,false);
					}
					setCounter(index, (short)(getCounter(index)+1));
					if(getCounter(index)%20==0||!isBottomLeftBlocked(index)||!isBottomRightBlocked(index)){
						setPartner(index, (short)(getPartner(index)+1));
					}
					if(getPartner(index)%2==0){
						setPosition(index, getX(index)-1, getY(index));
					}
					else{
						setPosition(index, getX(index)+1, getY(index));
					}
					if(getCounter(index)>100){
						setCounter(index, (short)0);
						setAction(index, 7, 0);
					}
					if(Game.isHittingPlayer(this, index)){
						GameCanvas.player.drainStamina((byte)3);
					}
					break;
				}
				// Action 2 is set when the enemy is hit; it waits 50 ticks, then charges if the
				// player is in range, otherwise counter is set to 31 so the check repeats 20 ticks
				// later (31 counts up to 51).
				if(getAct(index)==2){
					setCounter(index, (short)(getCounter(index)+1));
					if(getCounter(index)<=50){
						break;
					}
					if(getX(index)-reach<GameCanvas.player.getX(0)&&getX(index)+reach>GameCanvas.player.getX(0)&&getY(index)-10<GameCanvas.player.getY(0)&&getY(index)+20>GameCanvas.player.getY(0)){
						//detect player, charge
						setAction(index, 3, 0);
						if(getX(index)<GameCanvas.player.getX(0)){
							setFacingLeft(index,true);
						}else{
							setFacingLeft(index,false);
						}
						setCounter(index, (short)0);
						break;
					}
					setCounter(index, (short)31);
				}
				// A variant 3 leaving action 7 turns with the opposite facing test to the other
				// variants and goes to action 9.
				if(getAct(index)==7&&getVariant(index)==3){
					if(getX(index)<GameCanvas.player.getX(0)){
						setFacingLeft(index, false);
					}else{
						setFacingLeft(index,true);
					}
					setAction(index, 9, 0);
					break;
				}
				if(getAct(index)==5&&getSubType(index)==8){
					if(getX(index)<GameCanvas.player.getX(0)){
						setFacingLeft(index,true);
					}else{
						setFacingLeft(index,false);
					}
					break;
				}
				//think
				if(getTimer(index)%50==0){
					//every 50 cycles, decide the next action
					if(getCounter(index)==0&&getX(index)-reach+10<GameCanvas.player.getX(0)&&getX(index)+reach-10>GameCanvas.player.getX(0)&&getY(index)-10<GameCanvas.player.getY(0)&&getY(index)+20>GameCanvas.player.getY(0)){
						// Reached only on ticks where timer is a multiple of 50, with counter 0
						// and the player inside a box 10 pixels narrower than reach; variant 1
						// seeds counter at 1 for the action 6 counting, and variant 3 only turns
						// here without changing action.
						if(getVariant(index)==1||getVariant(index)==2){
							if(getX(index)<GameCanvas.player.getX(0)){
								setFacingLeft(index,true);
							}else{
								setFacingLeft(index,false);
							}
						}
						if(getVariant(index)==1){
							//reverse push
							setCounter(index, (short)1);
							setAction(index, 6, 0);
						}
						if(getVariant(index)==2){
							//jump
							setAction(index, 4, 0);
						}
						if(getVariant(index)==3){
							//throw
							if(getX(index)<GameCanvas.player.getX(0)){
								setFacingLeft(index,false);
							}else{
								setFacingLeft(index,true);
							}
						}
					}
					else if(getVariant(index)==3){
						//move
						if(getX(index)<GameCanvas.player.getX(0)){
							setFacingLeft(index,true);
						}else{
							setFacingLeft(index,false);
						}
						setAction(index, 5, 0);
					}
				}
				break;
			}
			// Runs only when isGrounded is true, since the block above always breaks.
			if(getAct(index)==4&&Game.isHittingPlayer(this, index)){
				GameCanvas.player.drainStamina((byte)5);
			}
			// Action 5 with subtype 15 spawns a fire particle 15 pixels to the side chosen by the
			// facing flag, on every frame the subtype holds.
			if(getAct(index)==5&&getSubType(index)==15){
				//fire
				if(!isFacingLeft(index)){
					GameCanvas.particles.spawn(getX(index)-15, getY(index)-3, (short)602,(byte)2,(byte)0, true,(byte)0,(byte)0, (byte)0,(byte)1);
				}
				else{
					GameCanvas.particles.spawn(getX(index)+15, getY(index)-3, (short)602,(byte)2,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)1);
				}
			}
			break;
		}
		// While blinking or during the ending the enemy is forced into action 4 and returns, so
		// the attack check at the end is also skipped.
		case 2:
			//dont fight when stage is not 0
			if (getStage(index)==0&&!GameCanvas.player.ending){
				// Timer wraps 0..199, so decisions come at 0, 60, 120 and 180 and only when
				// isGrounded is false.
				setTimer(index, (short)(getTimer(index)+1));
				if(getTimer(index)>199){
					setTimer(index, (short)0);
				}
				if(getTimer(index)%60==0&&!isGrounded(index)){
						if(getX(index)-80<GameCanvas.player.getX(0)&&getX(index)+80>GameCanvas.player.getX(0)&&getY(index)-10<GameCanvas.player.getY(0)&&getY(index)+20>GameCanvas.player.getY(0)){
							//detect player
							if(getX(index)<GameCanvas.player.getX(0)){
								setFacingLeft(index,true);
							}else{
								setFacingLeft(index,false);
							}
								
								setAction(index, 0, 0);
						}else{
							//move
							
							switch(Math.abs(random.nextInt()%2)){
							
							// Math.abs of nextInt()%2 yields only 0 or 1, so the default case
							// cannot be reached.
							case 0: setAction(index, 3, 0); break;
							case 1: setAction(index, 2, 0); break;
							default: break;
							}
							
						}
					
				}
				// The kind is re-rolled on every frame of action 1: even random values give 2, odd
				// ones (positive or negative) give 3.
				if(getAct(index)==1){
					//50% chance to fire the second kind
					if(random.nextInt()%2==0){
						setKind(index, (byte)2);
					}else{
						setKind(index, (byte)3);
					}
				}
				// Falls 4 pixels per frame while both bottom corners are free.
				if(!isBottomLeftBlocked(index)&&!isBottomRightBlocked(index)){
					setPosition(index, getX(index), getY(index)+4);
				}
			
				// Counter latches the shot: it goes to 1 on the first action 1 frame and back to 0
				// on any other action, so each attack fires one particle.
				if(getAct(index)==1&&getCounter(index)==0){
					//fire once per attack
					setCounter(index, (short)1);
					if(!isFacingLeft(index)){
						GameCanvas.particles.spawn(getX(index)-15, getY(index)-3, (short)602,(byte)5,(byte)0, true,(byte)0,(byte)0, (byte)0,(byte)1);
					}
					else{
						GameCanvas.particles.spawn(getX(index)+15, getY(index)-3, (short)602,(byte)5,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)1);
					}
				}else if(getAct(index)!=1){
					//reset fire
					setCounter(index, (short)0);
				}
				// The facing rule here is the mirror of case 1: a free or blocked left side sets
				// the flag false.
				if(!isBottomLeftBlocked(index)||isLeftFootBlocked(index)||isTopLeftBlocked(index)){
					setFacingLeft(index, false);
				}
				if(!isBottomRightBlocked(index)||isRightFootBlocked(index)||isTopRightBlocked(index)){
					setFacingLeft(index, true);
				}
				
			}
			else{
				if(getAct(index)!=4){
					setAction(index, 4, 0);
				}
				return;
			}
			break;
		// Patrols within 60 pixels of home; detection is horizontal only (within 60 pixels
		// inclusive), at any height.
		case 3:
			if (GameCanvas.player.ending){
				return;
			}
			setTimer(index, (short)(getTimer(index)+1));
			if(getTimer(index)>199){
				setTimer(index, (short)0);
			}
			if(getX(index)<getHomeX(index)-60||isBottomLeftBlocked(index)||isTopLeftBlocked(index)){
				setFacingLeft(index, false);
			}
			if(getX(index)>getHomeX(index)+60||isBottomRightBlocked(index)||isTopRightBlocked(index)){
				setFacingLeft(index, true);
			}
			// Partner 0 means unaware and 1 alerted; the first sighting plays action 3, then
			// action 2 on each 50th tick, and action 2 with subtype 6 spawns a particle below the
			// sprite.
			if(getX(index)-60<=GameCanvas.player.getX(0)&&getX(index)+60>=GameCanvas.player.getX(0)){
			//detect player
				if(getPartner(index)==0){
					//sudden sight
					setPartner(index, (short)1);
					setAction(index, 3, 0);
				}
				if(getPartner(index)==1&&getTimer(index)%50==0){
					setAction(index, 2, 0); 
				}
				if(getAct(index)==2&&getSubType(index)==6){
					GameCanvas.particles.spawn(getX(index), getY(index)+3, (short)602,(byte)2,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
				}
				
			}else{
				//move
				if(getPartner(index)==1){
					setPartner(index, (short)0);
				}
				// When the player is out of range, every 50th tick picks action 0 or 1 at random.
				if(getTimer(index)%50==0){
					setAction(index, Math.abs(random.nextInt()%2), 0);
				}
			}
			break;
			
		// Moves in lockstep with the slot stored in partner (linked by id 44's setup), gated by
		// player.stage: below 1 it waits, 1–2 is an intro walk, and 3 and up is the fight.
		case 4:
			if(GameCanvas.player.stage<1){
				return;
			}
			else if(GameCanvas.player.stage<3&&GameCanvas.player.stage>0){
				// After phase 18 both slots walk 3 pixels per frame toward home x, then switch to
				// their standing actions once there.
				if (GameCanvas.player.phaseTimer>18){
					//move towards home
					if(getX(index)>getHomeX(index)){
						if(getAct(index)!=3){
							setAction(index, 3, 0);
							setAction(getPartner(index), 4, 0);
						}
						setPosition(index, getX(index)-3, getY(index));
						setPosition(getPartner(index), getX(getPartner(index))-3, getY(getPartner(index)));
					}else{
						if(getAct(index)!=2){
							setAction(index, 2, 0);
							setAction(getPartner(index), 0, 0);

						}
						
					}
				}
				
				
				return;
			}
			else{
		
			// Death sequence: player.stage is held at 4 and counter counts frames while both slots
			// shake 1 pixel; debris appears on even counts below 30, a burst at 32, and from count
			// 36 both slots are dead and the player is marked finished.
			if(getHealth(index)<=0){
				//death sequence
				GameCanvas.player.stage=4;
				setCounter(index, (short)(getCounter(index)+1));

					if(getCounter(index)%2==0){
							setPosition(index, getX(index)+1, getY(index));
							setPosition(getPartner(index), getX(getPartner(index))+1, getY(getPartner(index)));
					}else{
						
						setPosition(index, getX(index)-1, getY(index));
						setPosition(getPartner(index), getX(getPartner(index))-1, getY(getPartner(index)));
					}
					
					if(getCounter(index)%2==0&&getCounter(index)<30){
					
							// nextInt()%30 gives offsets from -29 to 29 around each slot.
							GameCanvas.bullets.spawn(getX(getPartner(index))+random.nextInt()%30, getY(getPartner(index))+random.nextInt()%30, (short)602,(byte)4,(byte)4, false,(byte)1,(byte)1, (byte)1,(byte)1);
						
							GameCanvas.bullets.spawn(getX(index)+random.nextInt()%30, getY(index)+random.nextInt()%30, (short)602,(byte)4,(byte)4, false,(byte)1,(byte)1, (byte)1,(byte)1);

					}
					if(getCounter(index)==32){
					//burst
					GameCanvas.bullets.spawn(getX(getPartner(index)), getY(getPartner(index)), (short)602,(byte)3,(byte)4, false,(byte)1,(byte)1, (byte)1,(byte)1);
				
					GameCanvas.bullets.spawn(getX(index), getY(index), (short)602,(byte)3,(byte)4, false,(byte)1,(byte)1, (byte)1,(byte)1);
					}
					//gravity
					if(getAct(getPartner(index))==3&&!isBottomLeftBlocked(getPartner(index))&&!isBottomRightBlocked(getPartner(index))){
						// A partner in action 3 falls 1 pixel per frame while both its bottom
						// corners are free.
						setPosition(getPartner(index), getX(getPartner(index)), getY(getPartner(index))+1);
					}
					if(getCounter(index)>35){
					GameCanvas.player.finished=true;
					setDead(getPartner(index), true);
					setDead(index, true);
				}
				return;
			}
		
			// Timer wraps 0..598 and is also held at 0 while the partner is in action 2 or 3, so
			// the next choice waits until the partner is back in action 0 or 1.
			setTimer(index, (short)(getTimer(index)+1));
			if(getTimer(index)>=599){
				setTimer(index, (short)0);
			}
			if(getAct(getPartner(index))==3||getAct(getPartner(index))==2){
				//always sync timer
				setTimer(index, (short)0);
			}
			if(getAct(getPartner(index))!=3){
				//copy direction to partner
				setFacingLeft(getPartner(index), isFacingLeft(index));
			}else{
				setTimer(index, (short)0);
			}
				
			// A move is picked every 70 ticks (70, 140 … 560), and only while the player is right
			// of x-100 and below y-60.
			if(getTimer(index)%70==0&&getTimer(index)!=0&&getAct(getPartner(index))<2&&GameCanvas.player.getX(0)>getX(index)-100&&GameCanvas.player.getY(0)>getY(index)-60){
				// Three choices with equal odds: both face the player in action 2; self action 2
				// with the partner in action 3 and its home reset to its current spot; or a charge
				// with self in action 3 and the partner in action 4.
				switch(Math.abs(random.nextInt()%3)){
				case 0: 
					if(getX(index)<GameCanvas.player.getX(0)){
						setFacingLeft(index,true);
						setFacingLeft(getPartner(index), true);
					}else{
						setFacingLeft(index,false);
						setFacingLeft(getPartner(index), false);
					}
					setAction(index, 2, 0);
					setAction(getPartner(index), 2, 0);
					
					break;
				case 1: 
					setAction(index, 2, 0); 
					setAction(getPartner(index), 3, 0);
					setHomeX(getPartner(index), (short)getX(getPartner(index)));
					setHomeY(getPartner(index), (short)getY(getPartner(index)));
					break;
				case 2:
					if(getX(index)<GameCanvas.player.getX(0)){
						setFacingLeft(index,true);
						setFacingLeft(getPartner(index), true);
					}else{
						setFacingLeft(index,false);
						setFacingLeft(getPartner(index), false);
					}
					setAction(index, 3, 0); 
					setAction(getPartner(index), 4, 0);
					break;
				default:
					break;
				}
			}
			
			//if blocked by wall, change direction
			if(isTopLeftBlocked(index)){
				// Hitting a wall mid-charge resets counter and puts both slots in action 1, and
				// the facing flag is turned away from the wall.
				if(getAct(index)==3){
					setCounter(index, (short)0);
					setAction(index, 1, 0);
					setAction(getPartner(index), 1, 0);
					
				}
				setFacingLeft(index, true);
				setFacingLeft(getPartner(index), true);
			}
			if(isTopRightBlocked(index)){
				if(getAct(index)==3){
					setCounter(index, (short)0);
					setAction(index, 1, 0);
					setAction(getPartner(index), 1, 0);

				}
				setFacingLeft(index, false);
				setFacingLeft(getPartner(index), false);
			}
			//move based on direction
			if(isFacingLeft(index)){
				if(getAct(index)==1){
					setPosition(index, getX(index)+2, getY(index));
					setPosition(getPartner(index), getX(getPartner(index))+2, getY(getPartner(index)));
				}
				else if(getAct(index)==3){
					
					setCounter(index, (short)(getCounter(index)+1));
					if(getCounter(index)>15){
						setPosition(index, getX(index)+6, getY(index));
						setPosition(getPartner(index), getX(getPartner(index))+6, getY(getPartner(index)));
					}
				}
				
			}
			else{
				if(getAct(index)==1){
					setPosition(index, getX(index)-2, getY(index));
					setPosition(getPartner(index), getX(getPartner(index))-2, getY(getPartner(index)));
				}
				else if(getAct(index)==3){
					setCounter(index, (short)(getCounter(index)+1));
					if(getCounter(index)>15){
						setPosition(index, getX(index)-6, getY(index));
						setPosition(getPartner(index), getX(getPartner(index))-6, getY(getPartner(index)));
					}
				}
				
			}
			if(getAct(index)==3&&Game.isHittingPlayer(this, index)){
				GameCanvas.player.drainStamina((byte)5);
			}
			
			}
			
		
			break;
		// The live branch always ends in break and so reaches the attack check, while the dead or
		// ending branch below returns before it.
		case 5:
			// While isGrounded is false, the charge count is cleared and timer wraps 0..199.
			if (!GameCanvas.player.ending&&getHealth(index)>0){
				if(!isGrounded(index)){
					setSecondaryCounter(index, (short)0);
					setTimer(index, (short)(getTimer(index)+1));
					if(getTimer(index)>199){
						setTimer(index, (short)0);
					}
				}
				// Every 40 ticks once partner is 1 it faces the player and picks action 1 if it is
				// more than 20 pixels above the player, otherwise action 3; timer then restarts at
				// 0.
				if(getTimer(index)%40==0&&getTimer(index)!=0&&getPartner(index)==1&&!isGrounded(index)){
					if(getX(index)<GameCanvas.player.getX(0)){
						setFacingLeft(index,true);
					}else{
						setFacingLeft(index,false);
					}
					if(getY(index)<GameCanvas.player.getY(0)-20){
						setAction(index, 1, 0);
					}else{
						setAction(index, 3, 0);
					}
					setTimer(index, (short)0);
				}
				// Contact drains 5 stamina during action 3 and 2 otherwise.
				if(Game.isHittingPlayer(this, index)){
					if(getAct(index)==3){
						GameCanvas.player.drainStamina((byte)5);
					}else{
						GameCanvas.player.drainStamina((byte)2);
					}
				}
				// Grounded branch: action 1 with subtype 11 fires one particle, using timer as a
				// latch (0 fires, then 1).
				if(isGrounded(index)){
					if(getAct(index)==1){
						if(getSubType(index)==11&&getTimer(index)==0){
							if(isFacingLeft(index)){
								GameCanvas.particles.spawn(getX(index)+15, getY(index)-10, (short)602,(byte)6,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
							}else{
								GameCanvas.particles.spawn(getX(index)-15, getY(index)-10, (short)602,(byte)6,(byte)0, true,(byte)0,(byte)0, (byte)0,(byte)0);
							}
							setTimer(index, (short)1);
						}
						break;
					}
					// The charge accelerates: the count rises every frame, and once past 12 the
					// step is count/3 pixels, so frame 13 moves 4 pixels and frame 30 moves 10.
					if(getAct(index)==3){
						//charge, accelerating
						setSecondaryCounter(index, (short)(getSecondaryCounter(index)+1));
						if(getSecondaryCounter(index)>12){
							if(isFacingLeft(index)){
								setPosition(index, getX(index)+getSecondaryCounter(index)/3, getY(index));
							}
							else{
								setPosition(index, getX(index)-getSecondaryCounter(index)/3, getY(index));
							}
						}
						// A wall ends the charge: action 0, partner 1 and timer 1, with facing set
						// away from the wall.
						if(isTopLeftBlocked(index)){
							setFacingLeft(index, true);
							setPartner(index, (short)1);
							setAction(index, 0, 0);
							setTimer(index, (short)1);
						}
						if(isTopRightBlocked(index)){
							setPartner(index, (short)1);
							setFacingLeft(index, false);
							setAction(index, 0, 0);
							setTimer(index, (short)1);
						}
					}
					break;
				}
				// In action 0 the sprite turns to face the player.
				if(getAct(index)==0){
					if(getX(index)<GameCanvas.player.getX(0)){
						setFacingLeft(index,true);
					}else{
						setFacingLeft(index,false);
					}
				}
				// Before its first wall contact (partner 0) it walks 3 pixels per frame toward the
				// player in action 4; touching a wall sets partner to 1 and enables the timed
				// attacks.
				if(getPartner(index)==0){
					if(isTopLeftBlocked(index)){
						setFacingLeft(index, true);
						setPartner(index, (short)1);
					}
					if(isTopRightBlocked(index)){
						setPartner(index, (short)1);
						setFacingLeft(index, false);
					}
					if(getX(index)<GameCanvas.player.getX(0)){
						setFacingLeft(index,true);
					}else{
						setFacingLeft(index,false);
					}
					if(isFacingLeft(index)){
						if(getAct(index)==4){
							setPosition(index, getX(index)+3, getY(index));
						}
					}else{
						if(getAct(index)==4){
							setPosition(index, getX(index)-3, getY(index));
						}
					}
					break;
				}
				//hover up and down
				if(getY(index)<getHomeY(index)){
					// Hover: counter 1 descends and counter 0 rises, 2 pixels per frame, switching
					// when above home or when both bottom corners are blocked.
					setCounter(index, (short)1);
				}
				if(isBottomLeftBlocked(index)&&isBottomRightBlocked(index)){
					setCounter(index, (short)0);
				}
				if(!isGrounded(index)){
					if(getCounter(index)==0){
						setPosition(index, getX(index), getY(index)-2);
					}
					if(getCounter(index)==1){
						setPosition(index, getX(index), getY(index)+2);
					}
				}
				break;
			}
				// Reached when the ending is running or health is 0 or less, and always returns,
				// so the attack check is skipped.
				if(getHealth(index)<=0){
					// Only the first qualifying frame runs this, because phaseTimer is bumped away
					// from 0; it starts ending 2, sets the camera target and adds 4000 to the
					// score.
					if(GameCanvas.player.phaseTimer==0&&GameCanvas.player.stage==1){
						GameCanvas.player.phaseTimer++;
						GameCanvas.player.targetX=TileMap.getOffsetX();
						GameCanvas.player.targetY=TileMap.getOffsetY();
						GameCanvas.player.startEnding((byte)2);
						Game.score+=4000;
					}
					setCounter(index, (short)(getCounter(index)+1));
					// Debris on even counts below 30; from count 30 the sprite switches to action
					// 2 and falls 2 pixels while either bottom corner is free.
					if(getCounter(index)%2==0&&getCounter(index)<30){
						if(getAct(index)!=4){
							setAction(index, 4, 0);
						}
						GameCanvas.bullets.spawn(getX(index)+random.nextInt()%30, getY(index)+random.nextInt()%30, (short)602,(byte)4,(byte)4, false,(byte)1,(byte)1, (byte)1,(byte)1);
					
					}
					else if(getCounter(index)>=30){
						//dead
						if(getAct(index)!=2){
							setAction(index, 2, 0);
						}
						if(!isBottomLeftBlocked(index)||!isBottomRightBlocked(index)){
							setPosition(index, getX(index), getY(index)+2);
						}
					}
				}else{
					// While the ending runs and health is above 0, it faces the player, sets
					// partner 1 and holds action 0.
					if(getX(index)<GameCanvas.player.getX(0)){
						setFacingLeft(index,true);
						
					}else{
						setFacingLeft(index,false);
					}
				
					setPartner(index, (short)1);
					if(getAct(index)!=0){
						setAction(index, 0, 0);
					}
				}
			return;
		
		// Does nothing until player.stage reaches 3 and returns once its partner's health is 0 or
		// less.
		case 44:
			//combo variant of 4
			if(GameCanvas.player.stage<3){
				return;
			}
			//make sure partner is alive
			if(getHealth(getPartner(index))<=0){
				return;
			}
			// Subtype 7 of action 2 forces the partner back to action 0.
			if(getAct(index)==2&&getSubType(index)==7&&getAct(getPartner(index))!=0){
				setAction(getPartner(index), 0, 0);
				return;
			}
			// Subtype 8 of action 2 spawns a particle on the facing side; range is derived from
			// the player's horizontal offset and passed as a spawn argument.
			if(getAct(index)==2&&getSubType(index)==8){
				int range=0;
				if((getX(index)-20>GameCanvas.player.getX(0)&&getX(index)+20>GameCanvas.player.getX(0))){
					range=1;
				}
				else if((getX(index)-30>GameCanvas.player.getX(0)&&getX(index)+30>GameCanvas.player.getX(0))){
					range=2;
				}else{
					range=3;
				}
				
				if(!isFacingLeft(index)){
					GameCanvas.particles.spawn(getX(index)-15, getY(index)-5, (short)602,(byte)2,(byte)0, true,(byte)0,(byte)0, (byte)range,(byte)2);
				}
				else{
					GameCanvas.particles.spawn(getX(index)+15, getY(index)-5, (short)602,(byte)2,(byte)0, false,(byte)0,(byte)0, (byte)range,(byte)2);
				}
				return;
			}
			// Flight in action 3 is sequenced by timer: 0 rises 4 pixels per frame to 60 above
			// home, 1–4 sweeps, 5 returns to home x and 6 drops back to home y.
			if(getAct(index)==3){
				// Timer 0 is the rise phase of the flight.
				if(getTimer(index)==0){
					//rise
					if(getY(index)>getHomeY(index)-60){
						setPosition(index, getX(index), getY(index)-4);
					}else{
						setTimer(index, (short)1);
					}
				}
				else if(getTimer(index)<5){
					if(isFacingLeft(index)){
						setPosition(index, getX(index)-3, getY(index));
					}
					else{
						setPosition(index, getX(index)+3, getY(index));
					}
					// Here the facing flag true moves toward -x, 3 pixels per frame; each bounce
					// at 80 pixels from home or at a wall adds 1 to timer, so the sweep lasts four
					// bounces.
					if(isTopRightBlocked(index)||getX(index)>getHomeX(index)+80){
						if(!isFacingLeft(index)){
						setFacingLeft(index, !isFacingLeft(index));
						}
						setTimer(index, (short)(getTimer(index)+1));
					}
					if(getX(index)<getHomeX(index)-80||isTopLeftBlocked(index)){
						if(isFacingLeft(index)){
							setFacingLeft(index, !isFacingLeft(index));
							}
							setTimer(index, (short)(getTimer(index)+1));
					}
				}
				else if(getTimer(index)==5){
					//move back to home x
					if(getX(index)<getHomeX(index)){
						// Steps 3 pixels toward home x and moves to timer 6 only when x equals
						// home x exactly.
						setPosition(index, getX(index)+3, getY(index));
					}
					else if(getX(index)>getHomeX(index)){
						setPosition(index, getX(index)-3, getY(index));
					}else{
						setTimer(index, (short)6);
					}
					
				}
				else if(getTimer(index)==6){
					//match partner direction and drop back to home y
					setFacingLeft(index, isFacingLeft(getPartner(index)));
					
					// Takes the partner's facing, drops 2 pixels per frame to home y, then ends
					// the flight in action 0 with timer 0.
					if(getY(index)<getHomeY(index)){
						setPosition(index, getX(index), getY(index)+2);
					}else{
						setAction(index, 0, 0);
						setTimer(index, (short)0);
					}
				}
				// During the sweep a particle drops every 20 frames; counter is cleared in every
				// other phase.
				if(getTimer(index)>0&&getTimer(index)<5){
					setCounter(index, (short)(getCounter(index)+1));
					if(getCounter(index)%20==0){
						GameCanvas.particles.spawn(getX(index), getY(index)+3, (short)602,(byte)2,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
						}
				}else{
					setCounter(index, (short)0);
				}
			}
			break;
		default:
			// NPC has no behavior
			break;
		}
		
		// check if player is attacking
		if(GameCanvas.player.ending){
			return;
		}
		// Light attacks (5, 6 and 10) and strong attacks (7, 8 and 11) are handled separately, and
		// only targets with stage 0, not blinking, can be hit.
		if(Game.isPlayerHitting(this, index) && (GameCanvas.player.getAct(0) == 7 || GameCanvas.player.getAct(0)== 8 || GameCanvas.player.getAct(0)==11 || GameCanvas.player.getAct(0)==6 || GameCanvas.player.getAct(0) == 5 || GameCanvas.player.getAct(0) == 10) && getStage(index) == 0) {
			
			// Light attacks only harm ids below 4: action 6 takes 5 health and 5 or 10 take 3,
			// then the target resets counter, plays its hurt action and starts blinking.
			if (GameCanvas.player.getAct(0) != 7 && GameCanvas.player.getAct(0) != 8 && GameCanvas.player.getAct(0) != 11) {
				if (GameCanvas.player.getAct(0) == 6 && getId(index) < 4) {
					reduceHealth(index, (short) 5);
					setCounter(index, (short)0);
					if (getId(index) == 1) setAction(index, 2, 0);
					if (getId(index) == 2) setAction(index, 4, 0);
					setStage(index, (short)1);
				}
				else if ((GameCanvas.player.getAct(0) == 5 || GameCanvas.player.getAct(0) == 10) && getId(index) < 4) {
					reduceHealth(index, (short) 3);
					setCounter(index, (short)0);
					if (getId(index) == 1) setAction(index, 2, 0);
					if (getId(index) == 2) setAction(index, 4, 0);
					setStage(index, (short)1);
				}
			}
			else{
				// Strong attacks bounce the player (action 24 after 8, otherwise 23) and deal 10;
				// an id 44 passes the damage to its partner.
				if (getId(index) != 1 && getId(index) != 3) {
					if(GameCanvas.player.getAct(0)==8){
						GameCanvas.player.setAction(0, 24, 0);
					}
					else{
						GameCanvas.player.setAction(0, 23, 0);
					}
					
					if(getId(index)!=44){
						reduceHealth(index, (short) 10);
					}
					else{
						reduceHealth(getPartner(index), (short) 10);
					}
				}
				else{
					// Ids 1 and 3 lose all remaining health at once, with no bounce.
					reduceHealth(index, getHealth(index));
				}
			
				// A survivor spawns a hit bullet and starts blinking; for ids 4 and 44 the partner
				// blinks too.
				if(getHealth(index)>0){
					GameCanvas.bullets.spawn(getX(index), getY(index), (short)602,(byte)4,(byte)3, false,(byte)1,(byte)1, (byte)1,(byte)1);

					if(getId(index)==4||getId(index)==44){
						setStage(getPartner(index), (short)1);
					}
					
					setStage(index, (short)1);
				
				}
				else{
					// For ids 4 and 44 a lethal hit clears the partner's counter to start its
					// death sequence and adds 4000 to the score.
					if(getId(index)==4||getId(index)==44){
						setCounter(getPartner(index), (short)0);
						Game.score+=4000;
					}
					
					setCounter(index, (short)0);
				}
				
			}
			
			
			// Only ids below 4 die here; ids 4, 5 and 44 run their own death sequences.
			if (getHealth(index) <= 0 && getId(index)<4) {
				setDead(index, true);
				// The first row whose column 0 is 0 counts as free and receives home, id, zid,
				// variant and kind; if every row is taken the entry is not stored.
				for(int v=0; v<Game.respawnQueue.length; v++){
					//if empty spot is found
					if(Game.respawnQueue[v][0]==0){
						Game.respawnQueue[v][0]=getHomeX(index);
						Game.respawnQueue[v][1]=getHomeY(index);
						Game.respawnQueue[v][2]=getId(index);
						Game.respawnQueue[v][3]=getZid(index);
						Game.respawnQueue[v][4]=getVariant(index);
						Game.respawnQueue[v][5]=getKind(index);
						
						break;
					}
					
				}
				// Kill score is 300 for id 1, 400 for id 2 and 100 for id 3.
				if (getId(index)==1){
					Game.score+=300;
				}else if (getId(index)==2){
					Game.score+=400;
				}else if (getId(index)==3){
					Game.score+=100;
				}
				//spawn harmless death bullet
				GameCanvas.bullets.spawn(getX(index), getY(index), (short)602,(byte)3,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
				return;
			}
		}
	}
	/**
	 * Tests are checked in order and many return early; 605, 604 and 602/5 are handled first, and
	 * objects that do not return reach the viewport block at the end.
	 */
	private void applyEffect(int index){
		if(isDead(index)){
			return;
		}
		// Short-lived bullets 602/3, 602/4 and 602/1 die once their subtype reaches 6, 13 and 18.
		if(getId(index)==602&&getZid(index)==3){
			//harmless bullet
			if(getSubType(index)==6){
				setDead(index,true);
			}
			return;
		}
		if(getId(index)==602&&getZid(index)==4){
			if(getSubType(index)==13){
				setDead(index, true);
			}return;
		}
		if(getId(index)==602&&getZid(index)==1){
			if(getSubType(index)==18){
				setDead(index, true);
			}return;
		}
		// On track 3, when end reason 3 is set and the player is in action 26, this slot is
		// replaced by a 301/6 spawned in the same pool.
		if(getId(index)==301&&getZid(index)==13){
			if(Game.musicTrack==3&&GameCanvas.player.endReason==3&&GameCanvas.player.getAct(0)==26){
				setDead(index,true);
				spawn(getX(index),getY(index), (short)301,(byte)6, (byte)0,false, (byte)0,(byte)0, (byte)0,(byte)0);
			}return;
		}
		
		// Floats 1 pixel up per frame and dies on the 11th frame, when timer passes 10.
		if(getId(index)==605){
			//rise, then die
			setTimer(index, (short)(getTimer(index)+1));
			setPosition(index, getX(index), getY(index)-1);
			if(getTimer(index)>10){
				setDead(index, true);
			}
		}
		// 604/1 and 604/4 wait until partner is set to 1, then sink 1 pixel per frame and die 31
		// pixels below home.
		if(getId(index)==604){
			if(getZid(index)==1||getZid(index)==4){
				if(getPartner(index)==1){
					//move down
					setPosition(index, getX(index), getY(index)+1);
					if(getY(index)>getHomeY(index)+30){
						setDead(index, true);
					}
				}
			}
			else{
				//generic shadows
				setTimer(index, (short)(getTimer(index)+1));
				// Other 604s blink on timer parity for 20 frames and drift down, snapping back to
				// home whenever they pass home+2 (home, +1, +2, then home again).
				if(getTimer(index)%2!=0){
					setFlipped(index,  false);
				}else{
				
					setFlipped(index,  true);
				}
				if(getTimer(index)>20){
					setDead(index, true);
					
				}
				setPosition(index, getX(index), getY(index)+1);
				if(getY(index)>getHomeY(index)+2){
					setPosition(index, getX(index), getHomeY(index));
				}
			}
			
			return;
		}
		// The beam's lifetime is counter: over 100 frames, or on touching the player, it dies,
		// drains 5 stamina and leaves debris.
		if(getId(index)==602&&getZid(index)==5){
			//static beam
			if(!GameCanvas.player.ending){
				setCounter(index, (short)(getCounter(index)+1));
				int direction = 0;
				if(isFacingLeft(index)){
					direction=-3;
				}else{
					direction=3;
				}
				// Partner 0 means still in flight; the first 4 ticks rise 2 pixels and every later
				// tick falls 2, while moving 3 pixels along the facing direction.
				if(getPartner(index)==0){
					int orientation=0;

					setTimer(index, (short)(getTimer(index)+1));
					if(getTimer(index)<5){
						orientation=-2;
					}
					else if(getTimer(index)<10){
						orientation=2;
					}
					else{
						orientation=2;
					}
					
					setPosition(index, getX(index)+direction, getY(index)+orientation);
					// A top corner hitting a wall while the opposite bottom corner is free undoes
					// the horizontal step.
					if((isTopLeftBlocked(index)&&!isBottomRightBlocked(index))||(isTopRightBlocked(index)&&!isBottomLeftBlocked(index))){
						setPosition(index, getX(index)-direction, getY(index));
					}
					// Ground contact sets partner to 1, and from then on the beam stops moving.
					if((!isTopLeftBlocked(index)&&!isTopRightBlocked(index)&&(isBottomLeftBlocked(index)||isBottomRightBlocked(index)))||(isBottomLeftBlocked(index)&&isBottomRightBlocked(index))){
						setPartner(index, (short)1);//bounce
						
					}
					
				}
				if(getCounter(index)>100||Game.isOverlapping(this, index)){
					setDead(index, true);
					GameCanvas.player.drainStamina((byte)5);
					
					GameCanvas.bullets.spawn(getX(index), getY(index)-9, (short)602,(byte)3,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
				}
				//die when off screen
				if(!(TileMap.relativeX(getX(index)+getBoundX(index)+getBoundWidth(index))>0&&TileMap.relativeX(getX(index)+getPartner(index))<176&&TileMap.relativeY(getY(index)+getBoundY(index)+getBoundHeight(index))>0&&(TileMap.relativeY(getY(index)+getBoundY(index))<220))){
					setDead(index, true);
				}
			}
		}	
		// During the ending these bullets die at once; otherwise touching the player drains 10
		// stamina and leaves debris.
		if(getId(index)==602&&getZid(index)==2){
			if(!GameCanvas.player.ending){
				if(Game.isOverlapping(this, index)){
					setDead(index, true);
					GameCanvas.player.drainStamina((byte)10);
					
				GameCanvas.bullets.spawn(getX(index), getY(index), (short)602,(byte)4,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);

				}
				else{

				// Kind 0 falls 6 pixels per frame and kind 1 slides 6 pixels per frame.
				if(getKind(index)==0){
					//fall
					setPosition(index, getX(index), getY(index)+6);
				}
				else if(getKind(index)==1){
					//slide
					if(isFacingLeft(index)){
						setPosition(index, getX(index)-6, getY(index));
					}
					if(!isFacingLeft(index)){
						setPosition(index, getX(index)+6, getY(index));
					}
				}
				else if(getKind(index)==2){
					// Kind 2 arcs: up 1 for 4 ticks, down 1 until tick 9, then down 2, moving
					// 2*variant pixels across (variant 3 gives 6 per frame).
					int orientation =0;
					int direction = 0;
					
					setTimer(index, (short)(getTimer(index)+1));
					if(getTimer(index)<5){
						orientation=-1;
					}
					else if(getTimer(index)<10){
						orientation=1;
					}
					else{
						orientation=2;
					}
					
					if(isFacingLeft(index)){
						direction =-2;
					}
					if(!isFacingLeft(index)){
						direction= 2;
					}
					setPosition(index, getX(index)+direction*getVariant(index), getY(index)+orientation);
				}
				//die when off screen or blocked
				if(!(TileMap.relativeX(getX(index)+getBoundX(index)+getBoundWidth(index))>0&&TileMap.relativeX(getX(index)+getPartner(index))<176&&TileMap.relativeY(getY(index)+getBoundY(index)+getBoundHeight(index))>0&&(TileMap.relativeY(getY(index)+getBoundY(index))<220))||
						isTopLeftBlocked(index)||isBottomLeftBlocked(index)||isTopRightBlocked(index)||isBottomRightBlocked(index)){
					setDead(index, true);
					// Wall impacts choose the debris: kind 0 and floor-only hits of other kinds
					// spawn 602/1 9 pixels up, while kind 1 and top-corner hits spawn 602/4.
					if(isTopLeftBlocked(index)||isBottomLeftBlocked(index)||isTopRightBlocked(index)||isBottomRightBlocked(index)){
						if(getKind(index)==0){
						GameCanvas.bullets.spawn(getX(index), getY(index)-9, (short)602,(byte)1,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
						}else if(getKind(index)==1){
							GameCanvas.bullets.spawn(getX(index), getY(index), (short)602,(byte)4,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
						}
						else if(!isTopLeftBlocked(index)&&!isTopRightBlocked(index)){
							GameCanvas.bullets.spawn(getX(index), getY(index)-9, (short)602,(byte)1,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
						}
						else{
							GameCanvas.bullets.spawn(getX(index), getY(index), (short)602,(byte)4,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
						}
					}
				}
				}
				
			}
			else{

				setDead(index, true);
			}
			return;
		}
		// Steers 2 pixels per frame toward the player's y and flies 6 pixels across; it keeps
		// draining 5 stamina each frame it overlaps and dies only on wall contact or the ending.
		if(getId(index)==602&&getZid(index)==6){
			if(!GameCanvas.player.ending){
			int directionY = 0;
			int directionX=0;
			
			if(getY(index)<GameCanvas.player.getY(0)){
				directionY=2;
			}
			if(getY(index)>GameCanvas.player.getY(0)){
				directionY=-2;
			}
			if(isFacingLeft(index)){
				directionX=-6;
			}
			else{
				directionX=6;
			}
			
			setPosition(index, getX(index)+directionX, getY(index)+directionY);
			if(Game.isOverlapping(this, index)){
				GameCanvas.player.drainStamina((byte)5);
			}
			if(isTopLeftBlocked(index)||isBottomLeftBlocked(index)||isTopRightBlocked(index)||isBottomRightBlocked(index)){
				setDead(index, true);
			}
			}
			else{
				setDead(index, true);
			}
			return;
		
		}
		
		// only objects inside the viewport are visible and interact with the player
		if(TileMap.relativeX(getX(index)+getBoundX(index)+getBoundWidth(index))>0&&TileMap.relativeX(getX(index)+getBoundX(index))<=176&&TileMap.relativeY(getY(index)+getBoundY(index)+getBoundHeight(index))>0&&TileMap.relativeY(getY(index)+getBoundY(index))<=TileMap.getViewHeight()){
			setFlipped(index, true);
			if(GameCanvas.player.ending){
				return;
			}
			if(getId(index)==301&&getZid(index)==4){
				//flaming S collectable
				if(getTimer(index)!=0){
					// Timer is a 30-frame cooldown after each hit; while it runs no further hits
					// count.
					setTimer(index, (short)(getTimer(index)+1));
					if(getTimer(index)>30){
						setTimer(index, (short)0);
					}
				}
				// Only a light hit (action 5 or 6) advances stage.
				if(getTimer(index)==0&&Game.isPlayerHitting(this, index)&&(GameCanvas.player.getAct(0)==6||GameCanvas.player.getAct(0)==5)){
					setTimer(index, (short)1);
					setStage(index, (short)(getStage(index)+1));
					// Stages 1–4 each spawn a flame marker 8 pixels higher than the last (stage 1
					// at y+8, stage 4 at y-16).
					if(getStage(index)<5){
					//display flame stages next to the s counter
						GameCanvas.bullets.spawn(getX(index)+14, getY(index)+8-8*(getStage(index)-1), (short)301, (byte)(8+getStage(index)),(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
						// The fourth hit sets player.stage to 1 and activates the effect stored in
						// counter and the platform stored in partner.
						if(getStage(index)==4){
							GameCanvas.player.stage=1;
							GameCanvas.effects.setPartner(getCounter(index), (short)1);
							GameCanvas.npcs.setPartner(getPartner(index), (short)1);
						}
					}
				}
				if(Game.isOverlapping(this, index)){
					hitCheck(index, false);
				}
			
				return;
			}
			//trapdoor
			 if(getId(index)==401&&(getZid(index)==4||getZid(index)==5)){
				if(getTimer(index)!=0){
					setTimer(index, (short)(getTimer(index)+1));
				}
				if(getTimer(index)>20){
					setTimer(index, (short)0);
					setAction(index, 6, 0);
				}
				if(Game.isOverlapping(this, index)){	
					// Standing means feet no more than 8 pixels below the top; otherwise the
					// player is pushed sideways.
					if(GameCanvas.player.getY(0)+GameCanvas.player.getBoundY(0)+GameCanvas.player.getBoundHeight(0)-8<=getY(index)+getBoundY(index)){
						if(GameCanvas.player.getAct(0)==20){
							GameCanvas.player.subState=0;
							GameCanvas.player.setAction(0, 21, 0);
						}
					 // A player in action 10 on an idle trapdoor starts the timer and plays action
					 // 5; each press also lifts the linked wood leg by 8 pixels.
					 if(getTimer(index)==0&&GameCanvas.player.getAct(0)==10){
						setTimer(index, (short)1);
						//lift the partner object
						if(GameCanvas.objects.getY((getPartner(index)))>GameCanvas.objects.getHomeY(getPartner(index))-48){
							// The leg is only lifted while it is less than 48 pixels above its
							// home.
							GameCanvas.objects.setPosition(getPartner(index), GameCanvas.objects.getX(getPartner(index)), GameCanvas.objects.getY(getPartner(index))-8);
						}
					
					setAction(index, 5, 0);
					}
					// Holds the player's feet 1 pixel into the top so the overlap persists.
					GameCanvas.player.setPosition(0, GameCanvas.player.getX(0), getY(index)+getBoundY(index)-GameCanvas.player.getBoundHeight(0)-GameCanvas.player.getBoundY(0)+1);
					GameCanvas.player.targetIndex=index;
				
					}
					else{
						pushPlayer(index, false);
				
					}
				}
				return;
			}
			// 601/82 moves 10 pixels per frame, switching direction at blocks 16 pixels above or
			// below its box; touching either 82 or 7 drains 2 stamina.
			if((getId(index)==601&&(getZid(index)==82||getZid(index)==7))){
				if(getZid(index)==82){
					if(isBlocked(getX(index), getY(index)+getBoundY(index)-16, index)&&getPartner(index)!=0){
						setPartner(index, (short)0);
					}
					if(isBlocked(getX(index), getY(index)+getBoundY(index)+getBoundHeight(index)+16, index)){
						setPartner(index, (short)1);
					}
					if(getPartner(index)==0){
						setPosition(index, getX(index), getY(index)+10);
					}
					else{
						setPosition(index, getX(index), getY(index)-10);
					}
				}
				
				if(Game.isOverlapping(this, index)){
					GameCanvas.player.drainStamina((byte)2);
				}
			
				return;
			}
			
			else if((getId(index)==601&&(getZid(index)==9||getZid(index)==91))){
				
                // On track 3 after stage 1, a variant 1 zid 9 marker is no longer registered.
                if(getVariant(index)==1&&Game.musicTrack==3&&GameCanvas.player.stage>1&&getZid(index)==9){
                    return;
                }
                 
				// Overlap records this slot as the player's current cell.
				if(Game.isOverlapping(this, index)){
					GameCanvas.player.cellIndex=index;
				}
			}
			//collectables
			else if((getId(index)==601&&(getZid(index)==1))){
				
				// Each pickup applies its effect once on overlap, dies, and spawns a 605 sparkle
				// 10 pixels above.
				if(Game.isOverlapping(this, index)){
					GameCanvas.player.carriedCount++;
					
					setDead(index, true);
					GameCanvas.bullets.spawn(getX(index), getY(index)-10, (short)605,(byte)0,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
			
				}
				
			}
			//refill
			else if((getId(index)==601&&(getZid(index)==2))){
				
				if(Game.isOverlapping(this, index)){
					// Adds 50 stamina with no cap applied here.
					GameCanvas.player.stamina+=50;

					setDead(index, true);
					GameCanvas.bullets.spawn(getX(index), getY(index)-10, (short)605,(byte)0,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
			
				}
				
			}
			//collectable power
			else if((getId(index)==601&&(getZid(index)==3))){
				
				if(Game.isOverlapping(this, index)){
					// Adds the variant to power.
					GameCanvas.player.power+=getVariant(index);
					
					setDead(index, true);
					GameCanvas.bullets.spawn(getX(index), getY(index)-10, (short)605,(byte)0,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
			
				}
				
			}
			//collectable max power
			else if((getId(index)==601&&(getZid(index)==4))){
				
				if(Game.isOverlapping(this, index)){
					GameCanvas.player.maxPower++;

					setDead(index, true);
					GameCanvas.bullets.spawn(getX(index), getY(index)-10, (short)605,(byte)0,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
			
				}
				
			}
			//collectable timer powerup
			else if((getId(index)==201&&(getZid(index)==5))){
				
				if(Game.isOverlapping(this, index)){
					// Adds 15 per variant level, so variant 2 gives 30.
					GameCanvas.player.timer+=getVariant(index)*15;

					setDead(index, true);
					GameCanvas.bullets.spawn(getX(index), getY(index)-10, (short)605,(byte)0,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
			
				}
				
			}
			
			//knife throws
			else if((getId(index)==601&&(getZid(index)==6))){
				// Passing true lets a strong attack from the right side destroy the knife.
				if(Game.isOverlapping(this, index)){
					hitCheck(index, true);
					// On track 2 a knife destroyed this frame leaves a flame effect 201/1.
					if(Game.musicTrack==2&&isDead(index)){
						//spawn flame particle 
						GameCanvas.effects.spawn(getX(index), getY(index), (short)201, (byte)1,(byte)0, false, (byte)0,(byte)0, (byte)0,(byte)0);
					}
				}
				// A light action 6 swing against a knife is turned into player action 7.
				if(Game.isPlayerHitting(this, index) && GameCanvas.player.getAct(0) == 6) {
					GameCanvas.player.setAction(0, 7, 0);
				}
				return;
			}
			//flame desk
			else if((getId(index)==201&&(getZid(index)==1))){
				// Timer counts frames spent in view; on track 2 an overlap after 10 frames sets
				// player.stage to 1 and removes the desk.
				setTimer(index, (short)(getTimer(index)+1));
				if(Game.isOverlapping(this, index)){
					if(getTimer(index)>10&&Game.musicTrack==2){
						
						GameCanvas.player.stage=1;
						setDead(index, true);
						GameCanvas.bullets.spawn(getX(index), getY(index)-10, (short)605,(byte)0,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
			
				}
				}
			}
			
			//collidable board(2D)
			else if((getId(index)==101&&(getZid(index)==4))||(getId(index)==201&&(getZid(index)==3))||(getId(index)==301&&(getZid(index)==2))||(getId(index)==401&&(getZid(index)==2))){
				// Boards push the player out, and a strong attack from the right side breaks them.
				if(Game.isOverlapping(this, index)){
					pushPlayer(index, true);
				
				}
				if(Game.isPlayerHitting(this, index) && GameCanvas.player.getAct(0) == 6) {
					GameCanvas.player.setAction(0, 7, 0);
				}
			}
			else if((getId(index)==101&&(getZid(index)==3))||(getId(index)==201&&(getZid(index)==2))||(getId(index)==301&&(getZid(index)==1))||(getId(index)==401&&(getZid(index)==1))){
				if(Game.isOverlapping(this, index)){
					// Player action 8 from below breaks the platform and bounces the player into
					// action 23.
					if(GameCanvas.player.getAct(0)==8&&getY(index)<GameCanvas.player.getY(0)){
						//break it from below
						GameCanvas.player.setAction(0, 23, 0);
						setDead(index, true);
						GameCanvas.bullets.spawn(getX(index), getY(index), (short)602,(byte)3,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
					}
					else{
						// Standing requires feet within 8 pixels of the top; only a player in
						// action 20 is snapped onto it and switched to 21.
						if(GameCanvas.player.getY(0)+GameCanvas.player.getBoundY(0)+GameCanvas.player.getBoundHeight(0)-8<=getY(index)+getBoundY(index)){
							if(GameCanvas.player.getAct(0)==20){
								GameCanvas.player.subState=0;
								GameCanvas.player.setAction(0, 21, 0);
								GameCanvas.player.setPosition(0, GameCanvas.player.getX(0), getY(index)+getBoundY(index)-GameCanvas.player.getBoundHeight(0)-GameCanvas.player.getBoundY(0)+1);
							}
							GameCanvas.player.targetIndex=index;
				
					}else if(GameCanvas.player.getAct(0)!=20){
						GameCanvas.player.setAction(0, 20, 0);
					}
					
					
				}
			}
			}
			
			//guillotine or stairs
			else if((getId(index)==101&&(getZid(index)==5))){
				if(Game.isOverlapping(this, index)){
					// Overlap stores this slot as the player's other-object index.
					GameCanvas.player.otherIndex=index;
				
				}
				
				if(Game.isPlayerHitting(this, index) && GameCanvas.player.getAct(0) == 6) {
					GameCanvas.player.setAction(0, 7, 0);
				}
			
			}
			else if((getId(index)==101&&(getZid(index)==6))||(getId(index)==201&&(getZid(index)==4))||(getId(index)==301&&(getZid(index)==3))||(getId(index)==401&&(getZid(index)==3))){
				// The wood leg variant returns early and never uses the partner-driven movement
				// below.
				if(getId(index)==401&&(getZid(index)==3)&&getVariant(index)==4){
					//hollow wood leg, sinks slowly
					if(getY(index)<=getHomeY(index)){
						// While at or above home it sinks 1 pixel every 8 ticks (timer wraps at
						// 80), so after a lift it settles back one pixel below home.
						setTimer(index,(short)(getTimer(index)+1));
						if(getTimer(index)!=0&&getTimer(index)%8==0){
							setPosition(index,getX(index), getY(index)+1);
						}
						if(getTimer(index)>80){
							setTimer(index, (short)0);
						}
					}
					
					// If the player's right edge passes the leg's left edge without overlapping,
					// during phase 0, the player is marked finished.
					if(!Game.isOverlapping(this, index)&&GameCanvas.player.phaseTimer==0&&!GameCanvas.player.finished&&GameCanvas.player.getX(0)+GameCanvas.player.getBoundX(0)+GameCanvas.player.getBoundWidth(0)>getX(index)+getBoundX(index)){
						GameCanvas.player.finished=true;
					}
					// The leg blocks the player only while it is less than 40 pixels above its
					// home.
					if(getY(index)>getHomeY(index)-40&&Game.isOverlapping(this, index)){
						pushPlayer(index,false);
					}
					
					return;
				}
				// Partner 1 means the prop is activated; the track-specific tests are chained, so
				// only the first matching branch runs.
				if(getPartner(index)==1){
					// On track 4 variant 3 descends 2 pixels per frame while the player is to its
					// right, stopping within 10 pixels of home.
					if(Game.musicTrack==4&&getVariant(index)==3&&getX(index)<GameCanvas.player.getX(0)){
						if(getY(index)+10<getHomeY(index)){
							
							setPosition(index,getX(index), getY(index)+2);
						}	

					}else
					if((Game.musicTrack==3)&&(getVariant(index)==1)){
						// On track 3 variant 1 rises to 40 pixels above home while player.stage is
						// below 2, in one step if the player is in action 7 or 11.
						if(GameCanvas.player.stage<2){
								if(getY(index)>getHomeY(index)-40){
									if(GameCanvas.player.getAct(0)!=7&&GameCanvas.player.getAct(0)!=11){
										setPosition(index,getX(index), getY(index)-2);
									}else{
										setPosition(index,getX(index), getY(index)-40);
									}
								}
						}
					}else
					
					if(GameCanvas.player.getX(0)>getX(index)-40&&GameCanvas.player.getX(0)<getX(index)+40&&GameCanvas.player.getY(0)>getHomeY(index)-30&&GameCanvas.player.getY(0)<getHomeY(index)+30){
						//player nearby: rise
						if(getY(index)>getHomeY(index)-40){
							// Rises 2 pixels per frame toward 40 above home, or the full 40 at
							// once during action 7 or 11.
							if(GameCanvas.player.getAct(0)!=7&&GameCanvas.player.getAct(0)!=11){
								setPosition(index,getX(index), getY(index)-2);
							}else{
								setPosition(index,getX(index), getY(index)-40);
							}
							
						}else{
							
							// At the top on track 1, variant 2 catches a player in action 0 or 9:
							// action 3, phase advance and finished.
							if(Game.musicTrack==1&&getVariant(index)==2&&(GameCanvas.player.getAct(0)==0||GameCanvas.player.getAct(0)==9)){
								GameCanvas.player.setAction(0, 3, 0);
								GameCanvas.player.phaseTimer++;
								GameCanvas.player.finished=true;
								}
						}
					}else{
						// With the player away the prop sinks 2 pixels per frame back to home.
						if(getY(index)<getHomeY(index)){
							setPosition(index,getX(index), getY(index)+2);
							
						}

						
					}
				
				}else{
					// Unactivated on track 3, variant 1 drops back to home while player.stage is
					// below 2.
					if(Game.musicTrack==3&&getVariant(index)==1&&GameCanvas.player.stage<2){
						if(getY(index)<getHomeY(index)){
							//drop
							setPosition(index,getX(index), getY(index)+2);
						}
						
					}
				}
				if(Game.isOverlapping(this, index)){
					pushPlayer(index,false);
					
			}
			
			}
			else if((getId(index)==101&&(getZid(index)==2))||(getId(index)==601&&(getZid(index)==5))){
				//heart and coins
				if(Game.isOverlapping(this, index)){
					// Zid 2 adds a spare and zid 5 adds a coin.
					if(getZid(index)==2){
						GameCanvas.player.spareCount++;
					}else{
						GameCanvas.player.coins++;
					}
					
					setDead(index, true);
					GameCanvas.bullets.spawn(getX(index), getY(index)-10, (short)605,(byte)0,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);
			
				}
			
			}
			
			else if(getId(index)==603){
				//candles
				if(getPartner(index)<=2){
				
					// Partner counts hits; after each one timer runs to 30 and then returns the
					// candle to action 1.
					if(getTimer(index)>30){
						setTimer(index, (short)0);
						setAction(index, 1, 0);
					}
				
					if(getTimer(index)!=0){
						setTimer(index, (short)(getTimer(index)+1));
					}	
					// A light hit with the timer idle adds one to partner and plays action 0.
					if(Game.isPlayerHitting(this, index) && (GameCanvas.player.getAct(0) == 6||GameCanvas.player.getAct(0) == 5) && getTimer(index)==0) {
						setTimer(index, (short)1);
						setPartner(index, (short)(getPartner(index)+1));
						setAction(index, 0, 0);
					}
				}else{
					// Once partner passes 2 a running timer is held at 1, so the candle stays out.
					if(getTimer(index)!=0){
						
						setTimer(index, (short)1);
					}
					// On tracks 1 and 3 the third hit sets player.stage to 2; the effect stored in
					// counter is activated on every later frame.
					if(Game.musicTrack==1||Game.musicTrack==3){
						GameCanvas.player.stage=2;
					}
			
					GameCanvas.effects.setPartner(getCounter(index), (short)1);
					
				}
				if(Game.isOverlapping(this, index)){
					hitCheck(index, false);
						}
						
				if(Game.isPlayerHitting(this, index) && GameCanvas.player.getAct(0) == 6) {
							GameCanvas.player.setAction(0, 7, 0);
						}
			
				
			}
			return;
		}
		// Reached only by objects outside the view, which are hidden.
		setFlipped(index, false);
	}
	/**
	 * With bullet true, a strong attack from the correct side also destroys the object and leaves
	 * a bullet.
	 */
	private void pushPlayer(int index,boolean bullet){
		// Outside action 7 and 11 the player is moved flush with the object's left or right box
		// edge; at equal x neither test passes and the player stays put.
		if(GameCanvas.player.getAct(0) != 7 && GameCanvas.player.getAct(0) != 11) {
			// push the player out to the side
			if (GameCanvas.player.getX(0) < getX(index)) {
				GameCanvas.player.setPosition(0, getX(index) + getBoundX(index) - GameCanvas.player.getBoundWidth(0) - GameCanvas.player.getBoundX(0), GameCanvas.player.getY(0));
			}
			if (GameCanvas.player.getX(0) > getX(index)) {
				GameCanvas.player.setPosition(0, getX(index) + getBoundX(index) + getBoundWidth(index) - GameCanvas.player.getBoundX(0), GameCanvas.player.getY(0));
			}
		}
		else if ((GameCanvas.player.isFacingLeft(0) && GameCanvas.player.getX(0) > getX(index)) || (!GameCanvas.player.isFacingLeft(0) && GameCanvas.player.getX(0) < getX(index))) {
			// A strong attack toward the object, judged by the player's facing flag and side,
			// bounces the player with action 23.
			GameCanvas.player.setAction(0, 23, 0);
			if (bullet) {
				setDead(index, true);
				GameCanvas.bullets.spawn(getX(index), getY(index), (short)602,(byte)3,(byte)0, false,(byte)0,(byte)0, (byte)0,(byte)0);

			}
		}
		
	}
	/**
	 * The four corner probes sample the bounding-box corners; the foot probes sample 8 pixels
	 * above the bottom edge.
	 */
	private boolean isTopLeftBlocked(int index) {
		return isBlocked(getX(index) + getBoundX(index), getY(index) + getBoundY(index), index);
	}
	
	
	private boolean isBottomLeftBlocked(int index) {
		return isBlocked(getX(index) + getBoundX(index), getY(index) + getBoundY(index) + getBoundHeight(index), index);
	}
	
	private boolean isTopRightBlocked(int index) {
		return isBlocked(getX(index) + getBoundX(index) + getBoundWidth(index), getY(index) + getBoundY(index), index);
	}
	
	private boolean isBottomRightBlocked(int index) {
		return isBlocked(getX(index) + getBoundX(index) + getBoundWidth(index), getY(index) + getBoundY(index) + getBoundHeight(index), index);
	}
	
	private boolean isLeftFootBlocked(int index) {
		return isBlocked(getX(index) + getBoundX(index), getY(index) + getBoundY(index) + getBoundHeight(index) - 8, index);
	}
	
	private boolean isRightFootBlocked(int index) {
		return isBlocked(getX(index) + getBoundX(index) + getBoundWidth(index), getY(index) + getBoundY(index) + getBoundHeight(index) - 8, index);
	}

	/**
	 * Any x above (mapColumns-1)*16, x at or below 0, or y below 0 counts as blocked; there is no
	 * lower bound on y.
	 */
	private boolean isBlocked(int x, int y, int index) {
		try{
		// check out of bounds
		if(x > (mapColumns - 1) * 16) {
			return true;
		}
		if(x <= 0) {
			return true;
		}
		if(y < 0) {
			return true;
		}
		
		// Collision values 1 and 3 block every sprite, while 4 blocks only ids below 10.
		if (GameCanvas.map.getCollision(x, y) == 1 ){
			return true;
			
		}
		
		
		if (GameCanvas.map.getCollision(x, y) == 3 ){
			return true;
		}
		if (GameCanvas.map.getCollision(x, y) == 4 && getId(index) < 10){
			return true;
		}
		
		if (GameCanvas.map.getCollision(x, y) == 3 && getId(index) == 602 && getZid(index) ==2) {
			return true;
		}
		
		}catch(Exception e){System.out.println("NPCisWith:"+e.toString());
		System.out.println("ID:"+getId(index)+",ZID:"+getZid(index)+",Act:"+getAct(index)+",bug:"+e.toString());
		}
		return false;
		
	}
	
	private void idle (int index) {
	}
	
	/**
	 * The same stand-or-push rule as the lift and platforms, with an 8-pixel tolerance; effect is
	 * passed to pushPlayer as its bullet flag.
	 */
	private void hitCheck(int index,boolean effect ){
		if(GameCanvas.player.getY(0)+GameCanvas.player.getBoundY(0)+GameCanvas.player.getBoundHeight(0)-8<=getY(index)+getBoundY(index)){
			// player lands on top
			if(GameCanvas.player.getAct(0)==20){
				GameCanvas.player.subState=0;
				GameCanvas.player.setAction(0, 21, 0);
			}
			GameCanvas.player.setPosition(0, GameCanvas.player.getX(0), getY(index)+getBoundY(index)-GameCanvas.player.getBoundHeight(0)-GameCanvas.player.getBoundY(0)+1);
			GameCanvas.player.targetIndex=index;
			
		}else{
			pushPlayer(index,effect);
		}
	}
}
