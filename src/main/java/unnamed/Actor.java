/*
 * Models one character on the map: it loads a sprite animation or a still image, moves a step each
 * frame, reacts to walls, map zones and other actors, fires script events and draws itself.
 * update() is the per-frame entry point. It first refreshes facing and the actor's own event, then
 * picks one behaviour by controlMode: executeScript for 0, moveAutonomously for 1 and unknown
 * values, followLeader for 2, runMotion for 3, and nothing for 4. After that it runs the overlay
 * effect, the invincibility blink and camera following. Free movement is staged in dx/dy, and
 * checkTerrain, clampToMap, checkMapEvents and collideActors may zero, trim or nudge that step
 * before it is added to posX/posY. Events go through script.run in triggerEvent, and latchedEvent
 * stops a contact that lasts from firing its id again.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {

	/**
	 * Calls release on the current animation directly, so animation must be non-null here.
	 * loadResource then builds the new animation from the new path only when animated is set;
	 * otherwise it may load a still image instead.
	 */
	public final void changeAnimation(String path) {
		this.animation.release();
		this.animPath = path;
		this.loadResource();
	}

	/**
	 * animated takes precedence over staticImage. With neither flag set nothing is loaded, and
	 * paint returns early for the missing animation or image.
	 */
	public final void loadResource() {
		if(this.animated) {
			this.animation = new SpriteAnimation(this.animPath, this.resName);
		} else if(this.staticImage) {
			this.image = ButtonPanel.getInstance().loadImage(this.resName);
		}

	}

	/**
	 * Drops both resources. A second call only clears fields that are already null.
	 */
	public final void release() {
		if(this.animation != null) {
			this.animation.release();
		}

		this.animation = null;
		if(this.image != null) {
			this.image = null;
		}

	}

	/**
	 * updateFrame runs before the behaviour switch, so team-1 facing and the actor's own event use
	 * the state left by the previous frame.
	 */
	public final void update() {
		this.updateFrame();
		switch(this.controlMode) {
		case 0:
			this.executeScript();
			break;
		case 1:
		default:
			this.moveAutonomously();
			break;
		case 2:
			this.followLeader();
			break;
		case 3:
			this.runMotion(this.pendingMotion);
			break;
		case 4:
		}

		// A repeatCount of -1 loops the effect forever. A positive count is lowered once each time
		// the effect reaches its last frame, and the frame still advances in that call. Example:
		// with count 2 the effect plays two full cycles, and on the next update, with the count
		// now 0, stopEffect runs and a looping script gains one loop.
		if(this.isEffect) {
			if(this.repeatCount == -1) {
				this.effectAnim.advance(this.effectAction);
			} else if(this.repeatCount > 0) {
				if(this.effectAnim.isLastFrame(this.effectAction)) {
					--this.repeatCount;
				}

				this.effectAnim.advance(this.effectAction);
			} else {
				this.stopEffect();
				if(this.script.looping) {
					++this.script.loopCounter;
				}
			}
		}

		// blink while invincible, then become hidden
		if(this.invincible) {
			// Counting down from 6 gives 5 visible, 4 hidden, 3 visible, 2 hidden, 1 visible, 0
			// hidden. The next call rearms the timer at 6 for the next hit and ends invincibility
			// with the actor hidden.
			if(this.invincibleTime > 0) {
				--this.invincibleTime;
				if(this.invincibleTime % 2 == 0) {
					this.visible = false;
				} else {
					this.visible = true;
				}
			} else {
				this.invincibleTime = 6;
				this.visible = false;
				this.invincible = false;
			}
		}

		// Centres the map camera on this actor every frame while cameraFollow is set, after all
		// movement for the frame has been applied.
		if(this.cameraFollow) {
			this.map.cameraX = this.posX;
			this.map.cameraY = this.posY;
			this.map.tileMap.scrollTo(this.posX, this.posY);
		}

	}

	/**
	 * Also zeroes repeatCount, so the countdown shared with queued actions starts from zero after
	 * an effect ends.
	 */
	public final void stopEffect() {
		this.isEffect = false;
		this.repeatCount = 0;
		if(this.effectAnim != null) {
			this.effectAnim.release();
			this.effectAnim = null;
		}

	}

	/**
	 * Ignored while an effect animation already exists, so the running effect keeps its settings.
	 * The effect is not marked active here: update and paint use it only while isEffect is true. A
	 * count of -1 loops, a positive count plays that many cycles, and 0 ends the effect on the
	 * next update.
	 */
	public final void startEffect(String path, String name, int action, int offsetX, int offsetY, int count) {
		if(this.effectAnim == null) {
			this.effectAnim = new SpriteAnimation(path, name);
			this.effectAction = action;
			this.effectOffsetX = offsetX;
			this.effectOffsetY = offsetY;
			this.repeatCount = count;
		}

	}

	/**
	 * Screen positions are world positions minus the view origin. If the animation or image is
	 * missing the method returns before the effect overlay is drawn.
	 */
	public final void paint(Graphics g, int viewX, int viewY) {
		if(this.animated) {
			if(this.animation == null) {
				return;
			}

			if(this.visible) {
				this.animation.draw(g, this.action, this.posX - viewX, this.posY - viewY, this.mirrored);
				// The animated outline includes the pending dx/dy, so it shows where the hit box
				// will be after this frame's step. The still-image outline below uses the current
				// position.
				if(this.showBounds) {
					g.setColor(65280);
					g.drawRect(this.posX + this.hitBox.x + this.dx - viewX, this.posY + this.hitBox.y + this.dy - viewY, this.hitBox.width, this.hitBox.height);
				}
			}
		} else {
			if(this.image == null) {
				return;
			}

			if(this.visible) {
				if(this.mirrored) {
					ResourceUtil.drawImageRegion(g, this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), 2, this.posX - viewX, this.posY - viewY, 33);
				} else {
					ResourceUtil.drawImage(g, this.image, this.posX - viewX, this.posY - viewY, 33);
				}

				if(this.showBounds) {
					g.setColor(16777215);
					g.drawRect(this.posX + this.hitBox.x - viewX, this.posY + this.hitBox.y - viewY, this.hitBox.width, this.hitBox.height);
				}
			}
		}

		// The effect is drawn whether or not the actor is visible, at the given offset from the
		// actor's anchor and never mirrored.
		if(this.isEffect) {
			this.effectAnim.draw(g, this.effectAction, this.posX - viewX + this.effectOffsetX, this.posY - viewY + this.effectOffsetY, false);
		}

	}

	/**
	 * Checks only the edge on the side the actor faces. When the pending step would cross the map
	 * boundary, the step is trimmed so the edge lands exactly on it, and true is returned.
	 * Example: facing 1, posY 20, hitBox.y -16 gives edge 4. A dy of -8 would reach -4, so dy
	 * becomes -4 and the top edge stops at 0. Inactive or hidden actors are never clamped.
	 */
	private boolean clampToMap() {
		if(!this.active || !this.visible) {
			return false;
		} else {
			int edge;
			switch(this.dir) {
			case 1:
				edge = this.posY + this.hitBox.y;
				if(edge + this.dy < 0) {
					this.dy = -edge;
					return true;
				}
				break;
			case 2:
				// The bottom test uses posY itself, so the anchor is taken as the lower edge. The
				// right test at case 4 uses posX minus hitBox.x and treats reaching the width as
				// crossing.
				edge = this.posY;
				if(edge + this.dy > this.map.tileMap.height) {
					this.dy = this.map.tileMap.height - edge;
					return true;
				}
				break;
			case 3:
				edge = this.posX + this.hitBox.x;
				if(edge + this.dx < 0) {
					this.dx = -edge;
					return true;
				}
				break;
			case 4:
				edge = this.posX - this.hitBox.x;
				if(edge + this.dx >= this.map.tileMap.width) {
					this.dx = this.map.tileMap.width - edge;
					return true;
				}
				break;
			default:
				break;
			}

			return false;
		}
	}

	/**
	 * When probeMove is false this returns false without testing. The probe Event is created once
	 * and reused for each later test.
	 */
	private boolean checkTerrain(boolean probeMove) {
		if(this.active && this.visible) {
			if(!probeMove) {
				return false;
			} else {
				if(this.probe == null) {
					this.probe = new Event();
				}

				// The probe is the hit box moved by the pending step, so this tests where the
				// actor is about to be, not where it is now.
				this.probe.set(this.posX + this.hitBox.x + this.dx, this.posY + this.hitBox.y + this.dy, this.hitBox.width, this.hitBox.height);
				Event wall;
				if((wall = this.map.tileMap.findRegionAt(this.probe)) != null) {
					// Any hit cancels the whole step first. The nudges below then add back at most
					// one pixel perpendicular to the move, so the actor slides past a corner it
					// only partly overlaps.
					this.dx = 0;
					this.dy = 0;
					// sliding along the wall: vertical nudge when moving sideways, horizontal nudge otherwise
					if(this.dir != 1 && this.dir != 2) {
						// The midpoint is posY minus half the hit-box height. Example: posY 100,
						// hitBox.y -16, height 16 give midpoint 92 and hit-box bottom 100. A wall
						// from 80 to 95 starts above the midpoint and ends above the bottom, so
						// the second test sets dy to 1. A wall from 80 to 110 passes the first
						// test and the move stays at 0.
						if(wall.y < this.posY - (this.hitBox.height >> 1) && wall.y + wall.height > this.posY + this.hitBox.y + this.hitBox.height) {
							this.dx = 0;
							this.dy = 0;
						}

						if(wall.y < this.posY - (this.hitBox.height >> 1) && wall.y + wall.height < this.posY + this.hitBox.y + this.hitBox.height) {
							this.dy = 1;
							this.dx = 0;
						}

						if(wall.y > this.posY - (this.hitBox.height >> 1) && wall.y + wall.height > this.posY + this.hitBox.y + this.hitBox.height) {
							this.dy = -1;
							this.dx = 0;
						}
					} else {
						if(wall.x < this.posX - (this.hitBox.width >> 1) && wall.x + wall.width > this.posX + this.hitBox.x + this.hitBox.width) {
							this.dx = 0;
							this.dy = 0;
						}

						if(wall.x < this.posX - (this.hitBox.width >> 1) && wall.x + wall.width < this.posX + this.hitBox.x + this.hitBox.width) {
							this.dx = 1;
							this.dy = 0;
						}

						if(wall.x > this.posX - (this.hitBox.width >> 1) && wall.x + wall.width > this.posX + this.hitBox.x + this.hitBox.width) {
							this.dx = -1;
							this.dy = 0;
						}
					}

					// Returns true even when a one-pixel nudge was set, so callers treat the move
					// as blocked. The nudge stays in dx/dy and is applied with the rest of the
					// step.
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Does nothing while a script runs, and only team-1 actors go further.
	 */
	private void updateFrame() {
		if(!this.script.running) {
			if(!this.active || !this.visible) {
				return;
			}

			if(this.team == 1) {
				if(this.moveType != 2 && this.moveType != 3 && this.moveType != 4 && this.moveType != 6 && this.moveType != 5) {
					// Sets the standing pose for the facing: dir 1 gives action 1, 2 gives 0, 3
					// gives 2 and 4 gives 3. Each walking pose is the standing pose plus 4.
					if((this.moveType == 0 || this.moveType == 1) && this.moveState == 0) {
						switch(this.dir) {
						case 1:
							this.action = 1;
							break;
						case 2:
							this.action = 0;
							break;
						case 3:
							this.action = 2;
							break;
						case 4:
							this.action = 3;
							break;
						default:
							break;
						}
					}
				} else {
					switch(this.dir) {
					case 1:
						if(this.posY > this.posY && this.posX < this.posX + (this.hitBox.width >> 1) && this.posX + this.hitBox.width > this.posX + (this.hitBox.width >> 1)) {
							this.wanderDir = 2;
						}
						break;
					case 2:
						if(this.posY < this.posY && this.posX < this.posX + (this.hitBox.width >> 1) && this.posX + this.hitBox.width > this.posX + (this.hitBox.width >> 1)) {
							this.wanderDir = 1;
						}
						break;
					case 3:
						if(this.posX > this.posX && this.posY < this.posY + (this.hitBox.height >> 1) && this.posY + this.hitBox.height > this.posY + (this.hitBox.height >> 1)) {
							this.wanderDir = 4;
						}
						break;
					case 4:
						if(this.posX < this.posX && this.posY < this.posY + (this.hitBox.height >> 1) && this.posY + this.hitBox.height > this.posY + (this.hitBox.height >> 1)) {
							this.wanderDir = 3;
						}
						break;
					default:
						break;
					}
				}

				int eventId;
				// The actor's own eventId fires once while latchedEvent holds it. A result of zero or
				// less puts the actor back to wandering.
				if((eventId = this.hitBox.eventId) >= 0) {
					// Returning here leaves the latch in place. latchedEvent is cleared to -1 only
					// at the end of collideActors, after seekPlayer steers, or when checkMapEvents
					// meets an enabled zone it is not touching.
					if(this.latchedEvent == eventId) {
						return;
					}

					this.latchedEvent = eventId;
					if(this.triggerEvent(eventId, this) <= 0) {
						this.wanderState = 1;
					}
				}
			}
		}
	}

	/**
	 * With skipMovers set, team-2 actors and moveTypes 3 and 4 are passed over without firing
	 * events. Without it, team-3 actors are passed over and team-2 actors are pushed or turned.
	 */
	public final void collideActors(boolean skipMovers) {
		int count = this.map.actors.length;

		for(int index = 0; index < count; ++index) {
			Actor other;
			// Candidates must be visible, active, not invincible, not this actor, and not under
			// controlMode 0 or 2.
			if(!(other = this.map.actors[index]).invincible && other.controlMode != 0 && other.controlMode != 2 && other != this && other.active && other.visible) {
				// Tests this actor's box after its pending step against the other's current box.
				if(ResourceUtil.rectsIntersect(this.posX + this.hitBox.x + this.dx, this.posY + this.hitBox.y + this.dy, this.hitBox.width, this.hitBox.height, other.posX + other.hitBox.x, other.posY + other.hitBox.y, other.hitBox.width, other.hitBox.height)) {
					// Every overlap records the other actor on the map and cancels this actor's
					// step. Unless this actor is pushable (moveType 7), the player's pending step
					// is cancelled too.
					this.map.targetActor = other;
					this.dx = 0;
					this.dy = 0;
					if(this.moveType != 7) {
						this.map.player.dx = 0;
						this.map.player.dy = 0;
					}

					// Against a blocker the reaction runs unless this actor is in controlMode 0.
					// Against anything else it runs unless this actor is moveType 7.
					if(other.isBlocker ? this.controlMode != 0 : this.moveType != 7) {
						// These returns leave the loop early, so later actors are not checked and
						// the latch reset at the end is skipped.
						if(this.script.running) {
							return;
						}

						if(other.team == 1) {
							return;
						}

						if(skipMovers) {
							if(other.team == 2 || other.moveType == 3 || other.moveType == 4) {
								continue;
							}
						} else {
							if(other.team == 3) {
								continue;
							}

							if(other.team == 2) {
								if(other.moveType == 7) {
									int side;
									// A side of 0 leaves pushed unset and matches no case below.
									// Each push needs a matching pair of facing and side: facing 1
									// with side 4, 2 with 3, 3 with 2, and 4 with 1. The pushed
									// actor takes this actor's facing and this actor gets a
									// 2-pixel step the same way. Every path ends in continue, so
									// pushables never fire events.
									if((side = ResourceUtil.getCollisionSide(this.posX + this.hitBox.x, this.posY + this.hitBox.y, this.hitBox.width, this.hitBox.height, other.posX + other.hitBox.x, other.posY + other.hitBox.y, other.hitBox.width, other.hitBox.height)) != 0) {
										other.pushed = true;
									}

									switch(this.dir) {
									case 1:
										if(side == 4) {
											other.dir = 1;
											this.dy = -2;
										}
										continue;
									case 2:
										if(side == 3) {
											other.dir = 2;
											this.dy = 2;
										}
										continue;
									case 3:
										if(side == 2) {
											other.dir = 3;
											this.dx = -2;
										}
										continue;
									case 4:
										if(side == 1) {
											other.dir = 4;
											this.dx = 2;
										}
										continue;
									default:
										continue;
									}
								}

								// Single-axis movers turn toward this actor. Example: this actor
								// at x 120 and other at x 100 gives dirHorizontal 4, the
								// positive-x direction.
								if(other.moveType == 6) {
									if(this.posX > other.posX) {
										other.dirHorizontal = 4;
									} else {
										other.dirHorizontal = 3;
									}
								} else if(other.moveType == 5) {
									if(this.posY > other.posY) {
										other.dirVertical = 2;
									} else {
										other.dirVertical = 1;
									}
								} else if(other.moveType == 2 || other.moveType == 3 || other.moveType == 4) {
									// A free wanderer whose box spans this actor's centre column
									// or row turns toward this actor when it lies ahead. When it
									// lies behind, this actor reverses instead.
									switch(this.dir) {
									case 1:
										if(this.posY > other.posY && other.posX < this.posX + (this.hitBox.width >> 1) && other.posX + other.hitBox.width > this.posX + (this.hitBox.width >> 1)) {
											other.wanderDir = 2;
										}

										if(this.posY < other.posY && other.posX < this.posX + (this.hitBox.width >> 1) && other.posX + other.hitBox.width > this.posX + (this.hitBox.width >> 1)) {
											this.dir = 2;
										}
										break;
									case 2:
										if(this.posY < other.posY && other.posX < this.posX + (this.hitBox.width >> 1) && other.posX + other.hitBox.width > this.posX + (this.hitBox.width >> 1)) {
											other.wanderDir = 1;
										}

										if(this.posY > other.posY && other.posX < this.posX + (this.hitBox.width >> 1) && other.posX + other.hitBox.width > this.posX + (this.hitBox.width >> 1)) {
											this.dir = 1;
										}
										break;
									case 3:
										if(this.posX > other.posX && other.posY < this.posY + (this.hitBox.height >> 1) && other.posY + other.hitBox.height > this.posY + (this.hitBox.height >> 1)) {
											other.wanderDir = 4;
										}

										if(this.posX < other.posX && other.posY < this.posY + (this.hitBox.height >> 1) && other.posY + other.hitBox.height > this.posY + (this.hitBox.height >> 1)) {
											this.dir = 4;
										}
										break;
									case 4:
										if(this.posX < other.posX && other.posY < this.posY + (this.hitBox.height >> 1) && other.posY + other.hitBox.height > this.posY + (this.hitBox.height >> 1)) {
											other.wanderDir = 3;
										}

										if(this.posX > other.posX && other.posY < this.posY + (this.hitBox.height >> 1) && other.posY + other.hitBox.height > this.posY + (this.hitBox.height >> 1)) {
											this.dir = 3;
										}
										break;
									default:
										break;
									}
								}
							}
						}

						int eventId;
						// Uses the other actor's event id. A positive script result also zeroes
						// the other's restTime, so its rest countdown ends on its next wander
						// update.
						if((eventId = other.hitBox.eventId) >= 0) {
							if(this.latchedEvent == eventId) {
								return;
							}

							this.latchedEvent = eventId;
							if(this.triggerEvent(eventId, other) > 0) {
								other.restTime = 0;
							}
						}
					}
				} else {
					// An eligible actor that does not overlap is set walking again and loses
					// engaged, so it takes up its random wandering again.
					other.wanderState = 1;
					other.engaged = false;
				}
			}
		}

		// Reached only when the whole loop finishes. The latch therefore outlasts a frame only
		// while one of the early returns is taken, for example while script.running holds.
		this.latchedEvent = -1;
	}

	/**
	 * Chase logic for moveTypes 3 and 4. Does nothing while the map shakes, while the hero rides
	 * the tiger, during a map event, or while the actor is invincible, inactive, hidden or a
	 * script is running.
	 */
	private void seekPlayer() {
		// collideState is static and shared by all actors. moveAutonomously reads it before
		// calling seekPlayer, so a wanderer's step comes from the last seekPlayer call by any
		// actor: 2 pixels normally and 4 when that call sensed the player.
		collideState = 0;
		if(GameState.getInstance().mapScreen.shaking) {
			return;
		}

		if(GameState.getInstance().autoSaveOn && GameState.getInstance().riding) {
			return;
		}

		if(!this.map.eventRunning && !this.invincible && this.active && this.visible && !this.script.running) {
			Actor player = this.map.player;
			// The player inside the sensor box sets collideState to 2. Real hitbox contact stops
			// both actors and fires this actor's eventId once.
			if(ResourceUtil.rectsIntersect(this.posX + this.sensorBox.x, this.posY + this.sensorBox.y + this.dy, this.sensorBox.width, this.sensorBox.height, player.posX + player.hitBox.x, player.posY + player.hitBox.y, player.hitBox.width, player.hitBox.height)) {
				collideState = 2;
				if(ResourceUtil.rectsIntersect(this.posX + this.hitBox.x, this.posY + this.hitBox.y + this.dy, this.hitBox.width, this.hitBox.height, player.posX + player.hitBox.x, player.posY + player.hitBox.y, player.hitBox.width, player.hitBox.height)) {
					this.moveState = 0;
					this.dx = 0;
					this.dy = 0;
					player.moveState = 0;
					player.dx = 0;
					player.dy = 0;
					// While the map's flash frame is 7, contact hides this actor.
					if(this.map.flashFrame == 7) {
						this.visible = false;
					}

					int eventId;
					if((eventId = this.hitBox.eventId) >= 0) {
						if(this.latchedEvent == eventId) {
							return;
						}

						this.latchedEvent = eventId;
						this.triggerEvent(eventId, this);
					}
					return;
				}

				// steer towards the player, preferring the longer axis
				if(player.posX > this.posX) {
					// Each branch compares the x and y gaps, prefers the longer one, and uses
					// checkTerrain on the pending step to switch axis when blocked. Example:
					// player 30 right and 10 down with no wall gives wanderDir 4. With a wall it
					// gives wanderDir 2 and walking action 4. checkTerrain may also zero or nudge
					// dx/dy here.
					if(player.posY > this.posY) {
						if(player.posX - this.posX > player.posY - this.posY) {
							if(player.posX == this.posX) {
								this.wanderDir = 2;
							} else if(this.checkTerrain(true)) {
								this.wanderDir = 2;
								this.action = 4;
							} else {
								this.wanderDir = 4;
							}
						} else if(player.posY == this.posY) {
							this.wanderDir = 4;
						} else if(this.checkTerrain(true)) {
							this.wanderDir = 4;
							this.action = 7;
						} else {
							this.wanderDir = 2;
						}
					} else if(player.posX - this.posX <= this.posY - player.posY) {
						if(player.posY == this.posY) {
							this.wanderDir = 4;
						} else if(this.checkTerrain(true)) {
							this.wanderDir = 4;
							this.action = 7;
						} else {
							this.wanderDir = 1;
						}
					} else if(player.posX != this.posX) {
						if(this.checkTerrain(true)) {
							this.wanderDir = 1;
							this.action = 5;
						} else {
							this.wanderDir = 4;
						}
					} else {
						this.wanderDir = 1;
					}
				} else if(player.posY > this.posY) {
					if(this.posX - player.posX > player.posY - this.posY) {
						if(player.posX == this.posX) {
							this.wanderDir = 2;
						} else if(this.checkTerrain(true)) {
							this.wanderDir = 2;
							this.action = 4;
						} else {
							this.wanderDir = 3;
						}
					} else if(player.posY == this.posY) {
						this.wanderDir = 3;
					} else if(this.checkTerrain(true)) {
						this.wanderDir = 3;
						this.action = 6;
					} else {
						this.wanderDir = 2;
					}
				} else if(this.posX - player.posX > this.posY - player.posY) {
					if(player.posX != this.posX) {
						if(this.checkTerrain(true)) {
							this.wanderDir = 1;
							this.action = 5;
						} else {
							this.wanderDir = 3;
						}
					} else {
						this.wanderDir = 1;
					}
				} else if(player.posY == this.posY) {
					this.wanderDir = 3;
				} else if(this.checkTerrain(true)) {
					this.wanderDir = 3;
					this.action = 6;
				} else {
					this.wanderDir = 1;
				}

				// The latch is cleared while the player is only sensed, so the next real contact
				// fires the event again.
				this.latchedEvent = -1;
				return;
			}

			// Player outside the sensor box: chase speed returns to normal for the next reader.
			collideState = 0;
		}
	}

	/**
	 * Contact reaction for moveTypes 2, 6 and 5. Contact is tested at the position before the
	 * pending step (minus dx/dy). With restTime above 0 the actor stops and faces roles[0].
	 * Otherwise it turns away or picks a random side, and further contact is ignored until
	 * lockTime runs out.
	 */
	private void reactToContact() {
		if(this.active && this.visible) {
			if(this.script.running) {
				return;
			}

			if(GameState.getInstance().autoSaveOn && GameState.getInstance().riding) {
				return;
			}

			if(!this.script.running && this.contactReady) {
				Actor player = this.map.player;
				// The player test uses the position before the pending step, and a hit cancels
				// that step.
				if(ResourceUtil.rectsIntersect(this.posX + this.hitBox.x - this.dx, this.posY + this.hitBox.y - this.dy, this.hitBox.width, this.hitBox.height, player.posX + player.hitBox.x, player.posY + player.hitBox.y, player.hitBox.width, player.hitBox.height)) {
					this.contactReady = false;
					this.dx = 0;
					this.dy = 0;
					// Turns toward roles[0] along the longer axis. When the gaps are equal the
					// vertical direction wins. Example: roles[0] 20 right and 20 down gives
					// wanderDir 2. If roles[0] shares an x or y coordinate, none of the four
					// quadrant tests match.
					if(this.restTime > 0) {
						this.restDone = false;
						this.wanderState = 0;
						if(this.moveType == 6) {
							if(GameState.roles[0].posX > this.posX) {
								this.dirHorizontal = 4;
							} else {
								this.dirHorizontal = 3;
							}
						} else if(this.moveType == 5) {
							if(GameState.roles[0].posY > this.posY) {
								this.dirVertical = 2;
							} else {
								this.dirVertical = 1;
							}
						} else {
							if(GameState.roles[0].posX > this.posX && GameState.roles[0].posY > this.posY) {
								if(GameState.roles[0].posX - this.posX > GameState.roles[0].posY - this.posY) {
									this.wanderDir = 4;
								} else {
									this.wanderDir = 2;
								}
							}

							if(GameState.roles[0].posX < this.posX && GameState.roles[0].posY > this.posY) {
								if(this.posX - GameState.roles[0].posX > GameState.roles[0].posY - this.posY) {
									this.wanderDir = 3;
								} else {
									this.wanderDir = 2;
								}
							}

							if(GameState.roles[0].posX > this.posX && GameState.roles[0].posY < this.posY) {
								if(GameState.roles[0].posX - this.posX > this.posY - GameState.roles[0].posY) {
									this.wanderDir = 4;
								} else {
									this.wanderDir = 1;
								}
							}

							if(GameState.roles[0].posX < this.posX && GameState.roles[0].posY < this.posY) {
								if(this.posX - GameState.roles[0].posX > this.posY - GameState.roles[0].posY) {
									this.wanderDir = 3;
								} else {
									this.wanderDir = 1;
								}
							}
						}
					} else {
						// Each random choice is 1 to 3. The four tests run in turn and each can
						// overwrite wanderDir, so a vertical offset decides the result whenever
						// roles[0].posY differs. Example: roles[0] to the right and below with
						// choice 2 gives 3 and then 2, so the final wanderDir is 2.
						this.lockTime = 10;
						this.wanderState = 1;
						if(this.moveType == 6) {
							if(GameState.roles[0].posX > this.posX) {
								this.dirHorizontal = 3;
							} else {
								this.dirHorizontal = 4;
							}
						} else if(this.moveType == 5) {
							if(GameState.roles[0].posY > this.posY) {
								this.dirVertical = 1;
							} else {
								this.dirVertical = 2;
							}
						} else {
							int choice = this.randomInt(1, 3);
							if(GameState.roles[0].posX > this.posX) {
								if(choice == 1) {
									this.wanderDir = 1;
								}

								if(choice == 2) {
									this.wanderDir = 3;
								}

								if(choice == 3) {
									this.wanderDir = 4;
								}
							}

							if(GameState.roles[0].posX < this.posX) {
								if(choice == 1) {
									this.wanderDir = 2;
								}

								if(choice == 2) {
									this.wanderDir = 3;
								}

								if(choice == 3) {
									this.wanderDir = 4;
								}
							}

							if(GameState.roles[0].posY < this.posY) {
								if(choice == 1) {
									this.wanderDir = 1;
								}

								if(choice == 2) {
									this.wanderDir = 4;
								}

								if(choice == 3) {
									this.wanderDir = 2;
								}
							}

							if(GameState.roles[0].posY > this.posY) {
								if(choice == 1) {
									this.wanderDir = 3;
								}

								if(choice == 2) {
									this.wanderDir = 2;
								}

								if(choice == 3) {
									this.wanderDir = 1;
								}
							}
						}
					}
				}
			}

			// Counts down on every call while active and visible, including the contact call
			// itself. After lockTime is set to 10, contact is allowed again on the eleventh call.
			// The rest branch leaves lockTime alone, so if it is already at or below 0 contact is
			// re-enabled in the same call.
			if(this.lockTime-- <= 0) {
				this.contactReady = true;
			}
		}
	}

	/**
	 * Runs only while logicState is 0, so no zone fires during scripted paths, goals or shifts.
	 */
	public final void checkMapEvents(boolean altTrigger) {
		if(this.logicState != 0) {
			return;
		}

		if(this.active && this.visible) {
			int count = this.map.tileMap.regions.length;

			for(int index = 0; index < count; ++index) {
				Event zone;
				if((zone = this.map.tileMap.regions[index]).enabled) {
					if(ResourceUtil.rectsIntersect(this.posX + this.hitBox.x + this.dx, this.posY + this.hitBox.y + this.dy, this.hitBox.width, this.hitBox.height, zone.x, zone.y, zone.width, zone.height)) {
						int eventId = zone.eventId;
						// Blocking zones stop everyone except controlMode 0 actors, which pass
						// through without firing. Non-blocking zones stop everyone except moveType
						// 7 actors, which ignore them.
						if(zone.blocking) {
							if(this.controlMode == 0) {
								continue;
							}

							this.dx = 0;
							this.dy = 0;
						} else {
							if(this.moveType == 7) {
								continue;
							}

							this.dx = 0;
							this.dy = 0;
						}

						// altTrigger chooses which zone kinds fire. When it is false, kinds 3 and
						// 1 only stop the actor. When it is true, kinds 2 and 1 do. Only the first
						// zone that fires in the array is handled, and the method then returns.
						if(altTrigger ? zone.kind != 2 && zone.kind != 1 : zone.kind != 3 && zone.kind != 1) {
							if(this.script.running) {
								return;
							}

							if(this.latchedEvent == eventId) {
								return;
							}

							this.latchedEvent = eventId;
							this.triggerEvent(eventId, null);
							return;
						}
					} else {
						// Any enabled zone that is not touched clears the latch. If such a zone
						// comes before the touched one in the array, the latch is already clear
						// when the touched zone is reached, and only the script.running check
						// prevents it firing again.
						this.latchedEvent = -1;
					}
				}
			}
		}
	}

	/**
	 * A positive result from script.run means the event started. This actor then stops, and the
	 * given actor is engaged, halted and turned toward roles[0] along the longer axis. If roles[0]
	 * shares an x or y coordinate with it, none of the four tests match and wanderDir stays as it
	 * was. A result of zero or less changes nothing here.
	 */
	private int triggerEvent(int eventId, Actor actor) {
		// Writes the event id to standard output on every call, including calls whose script run
		// returns zero or less.
		System.out.println("eventId" + eventId);
		int result;
		if((result = this.script.run(eventId)) > 0) {
			this.moveState = 0;
			if(actor != null) {
				actor.engaged = true;
				actor.wanderState = 0;
				// The quadrant tests follow the same rule as the rest branch of reactToContact:
				// equal gaps pick the vertical direction. Example: roles[0] 15 left and 15 up
				// gives wanderDir 1.
				if(GameState.roles[0].posX > actor.posX && GameState.roles[0].posY > actor.posY) {
					if(Math.abs(GameState.roles[0].posX - actor.posX) > Math.abs(GameState.roles[0].posY - actor.posY)) {
						actor.wanderDir = 4;
					} else {
						actor.wanderDir = 2;
					}
				}

				if(GameState.roles[0].posX < actor.posX && GameState.roles[0].posY > actor.posY) {
					if(Math.abs(GameState.roles[0].posX - actor.posX) > Math.abs(GameState.roles[0].posY - actor.posY)) {
						actor.wanderDir = 3;
					} else {
						actor.wanderDir = 2;
					}
				}

				if(GameState.roles[0].posX > actor.posX && GameState.roles[0].posY < actor.posY) {
					if(Math.abs(GameState.roles[0].posX - actor.posX) > Math.abs(GameState.roles[0].posY - actor.posY)) {
						actor.wanderDir = 4;
					} else {
						actor.wanderDir = 1;
					}
				}

				if(GameState.roles[0].posX < actor.posX && GameState.roles[0].posY < actor.posY) {
					if(Math.abs(GameState.roles[0].posX - actor.posX) > Math.abs(GameState.roles[0].posY - actor.posY)) {
						actor.wanderDir = 3;
					} else {
						actor.wanderDir = 1;
					}
				}
			}
		}

		return result;
	}

	/**
	 * logicState 0 means free movement: the step is staged in dx/dy with moveSpeed plus moveDist
	 * and passes through the collision checks. State 1 follows pathDirs and pathTargets, 2 walks
	 * to goalX/goalY, and 3 shifts by stepSize for scriptDistance pixels.
	 */
	private void executeScript() {
		// States 1 to 3 force walking every frame. In state 0 moveState keeps whatever value it
		// was given elsewhere, and standing skips all movement.
		if(this.logicState == 1 || this.logicState == 2 || this.logicState == 3) {
			this.moveState = 1;
		}

		// While the hero rides the tiger, every free step is one pixel longer: 4 + 1 = 5 with the
		// default moveSpeed.
		if(GameState.getInstance().autoSaveOn && GameState.getInstance().riding) {
			this.moveDist = 1;
		} else {
			this.moveDist = 0;
		}

		if(this.moveState == 1) {
			if(this.logicState == 1) {
				// pathIndex must be within pathDirs here. The end test below resets it to 0 in the
				// same call that steps past the last entry.
				this.dir = this.pathDirs[this.pathIndex];
			} else if(this.logicState == 2) {
				// Moves x first and then y. Because the y tests run after x, one call can finish
				// the x leg and take the first y step. Example: from (8,0) to goal (10,5) with
				// step 4, x reaches 12 and is clamped to 10, then y becomes 4. The next call
				// clamps y from 8 to 5, and the goal check below ends the move.
				if(this.posX < this.goalX) {
					this.dir = 4;
					this.posX += this.stepSize;
					if(this.posX >= this.goalX) {
						this.posX = this.goalX;
					}
				}

				if(this.posX == this.goalX && this.posY < this.goalY) {
					this.dir = 2;
					this.posY += this.stepSize;
					if(this.posY >= this.goalY) {
						this.posY = this.goalY;
					}
				}

				if(this.posX > this.goalX) {
					this.dir = 3;
					this.posX -= this.stepSize;
					if(this.posX <= this.goalX) {
						this.posX = this.goalX;
					}
				}

				if(this.posX == this.goalX && this.posY > this.goalY) {
					this.dir = 1;
					this.posY -= this.stepSize;
					if(this.posY <= this.goalY) {
						this.posY = this.goalY;
					}
				}
			} else if(this.logicState == 3) {
				this.dir = this.scriptDir;
			}

			switch(this.dir) {
			case 1:
				this.action = 5;
				switch(this.logicState) {
				case 0:
					this.dy = -moveSpeed - this.moveDist;
					break;
				case 1:
					// Each path entry pairs a direction with an absolute target on that axis. The
					// call that finds the actor at or past the target snaps to it without stepping
					// and moves on to the next entry. Example: dirs {4,2}, targets {40,60}, step 8
					// from (24,44): x goes 32, 40, snap; y goes 52, 60, snap; the index is then 2
					// and the path ends.
					if(this.posY > this.pathTargets[this.pathIndex]) {
						this.moveState = 1;
						this.posY -= this.stepSize;
					} else {
						this.posY = this.pathTargets[this.pathIndex];
						++this.pathIndex;
					}
					break;
				case 3:
					if(!this.animateWhilePlaying) {
						this.action = 1;
					}

					// In state 3 the displacement comes from shiftDir, not from the facing set by
					// scriptDir, so an actor can face one way while shifting another. With
					// animateWhilePlaying off the standing pose is shown.
					this.shiftOffset();
					break;
				default:
					break;
				}
				break;
			case 2:
				this.action = 4;
				switch(this.logicState) {
				case 0:
					this.dy = moveSpeed + this.moveDist;
					break;
				case 1:
					if(this.posY < this.pathTargets[this.pathIndex]) {
						this.moveState = 1;
						this.posY += this.stepSize;
					} else {
						this.posY = this.pathTargets[this.pathIndex];
						++this.pathIndex;
					}
					break;
				case 3:
					if(!this.animateWhilePlaying) {
						this.action = 0;
					}

					this.shiftOffset();
					break;
				default:
					break;
				}
				break;
			case 3:
				this.action = 6;
				switch(this.logicState) {
				case 0:
					this.dx = -moveSpeed - this.moveDist;
					break;
				case 1:
					if(this.posX > this.pathTargets[this.pathIndex]) {
						this.moveState = 1;
						this.posX -= this.stepSize;
					} else {
						this.posX = this.pathTargets[this.pathIndex];
						++this.pathIndex;
					}
					break;
				case 3:
					if(!this.animateWhilePlaying) {
						this.action = 2;
					}

					this.shiftOffset();
					break;
				default:
					break;
				}
				break;
			case 4:
				this.action = 7;
				switch(this.logicState) {
				case 0:
					this.dx = moveSpeed + this.moveDist;
					break;
				case 1:
					if(this.posX < this.pathTargets[this.pathIndex]) {
						this.moveState = 1;
						this.posX += this.stepSize;
					} else {
						this.posX = this.pathTargets[this.pathIndex];
						++this.pathIndex;
					}
					break;
				case 3:
					if(!this.animateWhilePlaying) {
						this.action = 3;
					}

					this.shiftOffset();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

			// For free movement the checks run in this order, and each works on the dx/dy left by
			// the one before: a wall cancels or nudges the step, the map edge trims it, map zones
			// (with altTrigger false) may stop it and fire an event, and actors may stop it.
			switch(this.logicState) {
			case 0:
				this.checkTerrain(true);
				this.clampToMap();
				this.checkMapEvents(false);
				this.collideActors(false);
				break;
			case 1:
				if(this.pathIndex > this.pathDirs.length - 1) {
					this.moveState = 0;
					this.pathIndex = 0;
					this.logicState = 0;
					if(this.script.looping) {
						++this.script.loopCounter;
					}

					GameState.getInstance().playerPathMoving = false;
					break;
				}
				// falls through into the goal check
			case 2:
				if(this.posX == this.goalX && this.posY == this.goalY) {
					this.moveState = 0;
					this.dir = this.goalDir;
					this.logicState = 0;
					if(this.script.looping) {
						++this.script.loopCounter;
					}

					GameState.getInstance().playerGoalMoving = false;
				}
				break;
			case 3:
				// Progress grows by stepSize each frame. Example: distance 32 with step 8 ends on
				// the fourth call, and the staged step of that call is still applied below.
				this.scriptProgress += this.stepSize;
				if(this.scriptProgress >= this.scriptDistance) {
					this.scriptProgress = 0;
					this.scriptDistance = 0;
					this.moveState = 0;
					this.logicState = 0;
					if(this.script.looping) {
						++this.script.loopCounter;
					}

					GameState.getInstance().playerShiftMoving = false;
				}
				break;
			default:
				break;
			}

			// The staged step is applied once and cleared, so the next frame starts with no
			// pending move. States 1 and 2 change posX/posY directly and stage nothing.
			if(this.dx != 0 || this.dy != 0) {
				this.posX += this.dx;
				this.posY += this.dy;
				this.dx = 0;
				this.dy = 0;
			}

			// In state 3 the animation stays on one frame unless animateWhilePlaying is set. A
			// shift that ended earlier in this call has already set logicState to 0, so that frame
			// does advance.
			if(this.animation != null && (this.logicState != 3 || this.animateWhilePlaying)) {
				this.animation.advance(this.action);
			}
		} else if(this.moveState == 0) {
			switch(this.dir) {
			case 1:
				this.action = 1;
				break;
			case 2:
				this.action = 0;
				break;
			case 3:
				this.action = 2;
				break;
			case 4:
				this.action = 3;
				break;
			default:
				break;
			}

			// A queued action counts down once for each call in which the current action is on its
			// last frame. At zero the default action comes back, a looping script gains one loop
			// and shopOpen, set by queueAction, is cleared.
			if(this.actionQueued && this.animation.isLastFrame(this.action)) {
				--this.repeatCount;
				if(this.repeatCount <= 0) {
					if(this.script.looping) {
						++this.script.loopCounter;
					}

					this.action = this.defaultAction;
					GameState.getInstance().shopOpen = false;
					this.actionQueued = false;
					this.repeatCount = 0;
				}
			}

			if(this.animation != null) {
				this.animation.advance(this.action);
			}
		}

		// The camera tracks this actor unless the map is tweening or already following something,
		// so controlMode 0 drives the view by default.
		if(this.active && !this.map.cameraTweening && !this.map.cameraFollowing) {
			this.map.cameraX = this.posX;
			this.map.cameraY = this.posY;
			this.map.tileMap.scrollTo(this.posX, this.posY);
		}

	}

	/**
	 * When animateMotion is on, picks the walking or standing pose for the facing. For a shift
	 * motion (3) with animateWhilePlaying off, the standing pose replaces the walking one. When
	 * animateMotion is off, action 0 is always shown.
	 */
	private void updateScriptAnimation(int motion) {
		if(this.animateMotion) {
			if(this.moveState == 1) {
				switch(this.dir) {
				case 1:
					this.action = 5;
					break;
				case 2:
					this.action = 4;
					break;
				case 3:
					this.action = 6;
					break;
				case 4:
					this.action = 7;
					break;
				default:
					break;
				}
			} else if(this.moveState == 0) {
				switch(this.dir) {
				case 1:
					this.action = 1;
					break;
				case 2:
					this.action = 0;
					break;
				case 3:
					this.action = 2;
					break;
				case 4:
					this.action = 3;
					break;
				default:
					break;
				}
			}

			if(motion == 3) {
				switch(this.dir) {
				case 1:
					if(!this.animateWhilePlaying) {
						this.action = 1;
					}
					break;
				case 2:
					if(!this.animateWhilePlaying) {
						this.action = 0;
					}
					break;
				case 3:
					if(!this.animateWhilePlaying) {
						this.action = 2;
					}
					break;
				case 4:
					if(!this.animateWhilePlaying) {
						this.action = 3;
					}
					break;
				default:
					break;
				}
			}
		} else {
			this.action = 0;
		}

		if(this.animation != null) {
			this.animation.advance(this.action);
		}

	}

	/**
	 * Returns a value from base to base + range - 1. Example: randomInt(1,4) gives 1 to 4, and
	 * randomInt(3,2) gives 3 or 4. The generator is created on first use.
	 */
	private int randomInt(int base, int range) {
		if(this.rng == null) {
			this.rng = new Random();
		}

		return base + Math.abs(this.rng.nextInt()) % range;
	}

	/**
	 * Per-frame movement for actors not under script control. moveType 0 waits for script.opcode
	 * 13. Type 7 is pushable. Type 1 stands. Type 2 wanders. Types 3 and 4 wander and chase the
	 * player. Types 6 and 5 move only horizontally or only vertically.
	 */
	private void moveAutonomously() {
		if(this.controlMode == 4) {
			return;
		}

		if(this.controlMode != 3) {
			if(this.moveType == 0) {
				// Opcode 13 lets exactly one step through: it is reset to -1 here, so the next
				// frame waits again.
				if(this.script.opcode != 13) {
					return;
				}

				this.script.opcode = -1;
			} else if(this.moveType == 7) {
				// A pushable block is always walking. With no push its step is 0 pixels. A push
				// gives it a 2-pixel step and checks map zones, where blocking zones stop it.
				this.moveState = 1;
				if(this.pushed) {
					this.wanderStep = 2;
					this.checkMapEvents(false);
				} else {
					this.wanderStep = 0;
				}
			}

			if(this.moveType == 1) {
				this.moveState = 0;
			} else if(this.moveType == 2) {
				this.wanderStep = 2;
				this.moveState = this.wanderState;
				this.dir = this.wanderDir;
			} else if(this.moveType == 3) {
				// Chasers step 2 pixels, or 4 while the shared collideState is 2.
				this.wanderStep = collideState + 2;
				this.moveState = this.wanderState;
				this.dir = this.wanderDir;
			} else if(this.moveType == 4) {
				this.action = 0;
				this.wanderStep = collideState + 2;
				this.moveState = this.wanderState;
				this.dir = this.wanderDir;
			} else if(this.moveType == 6) {
				this.wanderStep = 2;
				this.action = 0;
				this.moveState = this.wanderState;
				this.dir = this.dirHorizontal;
			} else if(this.moveType == 5) {
				this.action = 0;
				this.wanderStep = 2;
				this.moveState = this.wanderState;
				this.dir = this.dirVertical;
			}

			if(this.moveState == 1) {
				switch(this.dir) {
				case 1:
					this.action = 5;
					this.dy = -this.wanderStep;
					break;
				case 2:
					this.action = 4;
					this.dy = this.wanderStep;
					break;
				case 3:
					this.action = 6;
					this.dx = -this.wanderStep;
					break;
				case 4:
					this.action = 7;
					this.dx = this.wanderStep;
					break;
				default:
					break;
				}

				// A pushed block checks the other actors before moving, so a push into another
				// actor is cancelled. The flag is cleared for the next frame.
				if(this.pushed) {
					this.collideActors(false);
					this.pushed = false;
				}
			} else if(this.moveState == 0) {
				switch(this.dir) {
				case 1:
					this.action = 1;
					break;
				case 2:
					this.action = 0;
					break;
				case 3:
					this.action = 2;
					break;
				case 4:
					this.action = 3;
					break;
				default:
					break;
				}
			}

			// Engaged actors keep their facing and skip the rest cycle until collideActors or
			// runMotion clears engaged.
			if(!this.engaged) {
				// Every 80 engine frames a walking actor picks a new random direction: 3 or 4 for
				// horizontal movers, 1 or 2 for vertical ones, and 1 to 4 for the rest. It also
				// re-arms its rest.
				if(this.moveState != 0 && GameEngine.getInstance().frameCount % 80 == 0) {
					if(this.moveType == 6) {
						this.dirHorizontal = this.randomInt(3, 2);
					} else if(this.moveType == 5) {
						this.dirVertical = this.randomInt(1, 2);
					} else {
						this.wanderDir = this.randomInt(1, 4);
					}

					this.restDone = false;
				}

				// Rest countdown. With restTime 10 the actor rests for 10 calls and walks on the
				// 11th; the next rest is then armed at 20. wanderState is copied into moveState
				// near the top, so the change shows on the next call.
				if(!this.restDone) {
					if(this.restTime-- > 0) {
						this.wanderState = 0;
					} else {
						this.wanderState = 1;
						this.restDone = true;
						this.restTime = 20;
					}
				}
			}

			// Runs after the random turn, so chasing can override the new wanderDir and change
			// collideState for the next reader.
			if(this.moveType == 3 || this.moveType == 4) {
				this.seekPlayer();
			}

			// clampToMap runs only when checkTerrain found no wall. Single-axis movers turn to the
			// other way along their axis, the rest pick a random direction, and either way a new
			// rest is armed. The new direction is used next frame, because dir was copied earlier
			// in this call.
			if(this.checkTerrain(true) || this.clampToMap()) {
				if(this.moveType == 6) {
					this.flipToggle = !this.flipToggle;
					if(this.flipToggle) {
						this.dirHorizontal = 4;
					} else {
						this.dirHorizontal = 3;
					}
				} else if(this.moveType == 5) {
					this.flipToggle = !this.flipToggle;
					if(this.flipToggle) {
						this.dirVertical = 1;
					} else {
						this.dirVertical = 2;
					}
				} else {
					this.wanderDir = this.randomInt(1, 4);
				}

				this.restDone = false;
			}

			if(this.moveType == 2 || this.moveType == 6 || this.moveType == 5) {
				this.reactToContact();
			}

			if(this.dx != 0 || this.dy != 0) {
				this.posX += this.dx;
				this.posY += this.dy;
				this.dx = 0;
				this.dy = 0;
			}
		}

		// Types 4 and 7 always show action 0, which replaces the walking or standing pose chosen
		// above.
		if(this.moveType == 4 || this.moveType == 7) {
			this.action = 0;
		}

		if(this.actionQueued && this.animation.isLastFrame(this.action)) {
			--this.repeatCount;
			if(this.repeatCount <= 0) {
				if(this.script.looping) {
					++this.script.loopCounter;
				}

				this.action = this.defaultAction;
				GameState.getInstance().shopOpen = false;
				this.actionQueued = false;
				this.repeatCount = 0;
			}
		}

		if(this.animation != null) {
			// While inBattle is set the animation does not advance, but the movement above has
			// already been applied.
			if(GameState.getInstance().inBattle) {
				return;
			}

			this.animation.advance(this.action);
		}

	}

	/**
	 * animation must be non-null, because the chosen action is rewound to frame 0. A count of 1
	 * ends after the first completed cycle. A count of 0 also ends there, because the countdown
	 * goes to -1, which is not above 0. shopOpen stays true until the countdown ends.
	 */
	public final void queueAction(int action, int count) {
		this.repeatCount = count;
		this.action = action;
		this.actionQueued = true;
		this.animation.setFrame(action, 0);
		GameState.getInstance().shopOpen = true;
	}

	private void followLeader() {
		// Moves moveSpeed pixels per call away from the player's position along x until the x gap
		// reaches targetX's size, then along y, then stands facing targetDir. Example: targetX -12
		// moves left 4 pixels a call and the x leg ends after three calls.
		if(this.approaching) {
			if(Math.abs(this.map.player.posX - this.posX) < Math.abs(this.targetX)) {
				this.moveState = 1;
				if(this.targetX < 0) {
					this.dir = 3;
					this.posX -= moveSpeed;
				} else {
					this.dir = 4;
					this.posX += moveSpeed;
				}
			} else if(Math.abs(this.map.player.posY - this.posY) < Math.abs(this.targetY)) {
				if(this.targetY < 0) {
					this.moveState = 1;
					this.dir = 1;
					this.posY -= moveSpeed;
				} else {
					this.moveState = 1;
					this.dir = 2;
					this.posY += moveSpeed;
				}
			} else {
				this.moveState = 0;
				this.dir = this.targetDir;
				this.approaching = false;
			}
		} else if(this.returning) {
			if(Math.abs(this.map.player.posX - this.posX) > 0) {
				this.moveState = 1;
				if(this.map.player.posX > this.posX) {
					this.dir = 4;
					this.posX += moveSpeed;
				} else {
					this.dir = 3;
					this.posX -= moveSpeed;
				}
			} else if(Math.abs(this.map.player.posY - this.posY) > 0) {
				if(this.map.player.posY > this.posY) {
					this.moveState = 1;
					this.dir = 2;
					this.posY += moveSpeed;
				} else {
					this.moveState = 1;
					this.dir = 1;
					this.posY -= moveSpeed;
				}
			} else {
				this.returning = false;
				this.moveState = 0;
				this.visible = false;
				this.targetX = 0;
				this.targetY = 0;
				this.targetDir = 0;
				this.posX = this.map.player.posX;
				this.posY = this.map.player.posY;
			}
		}

		if(this.moveState == 1) {
			switch(this.dir) {
			case 1:
				this.action = 5;
				break;
			case 2:
				this.action = 4;
				break;
			case 3:
				this.action = 6;
				break;
			case 4:
				this.action = 7;
				break;
			default:
				break;
			}
		} else if(this.moveState == 0) {
			switch(this.dir) {
			case 1:
				this.action = 1;
				break;
			case 2:
				this.action = 0;
				break;
			case 3:
				this.action = 2;
				break;
			case 4:
				this.action = 3;
				break;
			default:
				break;
			}
		}

		if(this.animation != null) {
			this.animation.advance(this.action);
		}

	}

	/**
	 * Places the actor on the player and starts the outward walk. The signs of the distances
	 * choose left/right and up/down.
	 */
	public final void startApproach(int distanceX, int distanceY, int endDir) {
		this.approaching = true;
		this.posX = this.map.player.posX;
		this.posY = this.map.player.posY;
		this.targetX = distanceX;
		this.targetY = distanceY;
		this.targetDir = endDir;
	}

	/**
	 * The arrays are stored, not copied, and pathTargets needs at least as many entries as
	 * pathDirs. pathIndex is not reset here; runMotion returns it to 0 when a path ends. The
	 * motion runs only while controlMode is 3, which is not set here.
	 */
	public final void setPath(int[] dirs, int[] targets, int stepSize, boolean playerLocked, boolean animateMotion) {
		this.pathDirs = dirs;
		this.pathTargets = targets;
		this.stepSize = stepSize;
		this.animateMotion = animateMotion;
		GameState.getInstance().playerLocked = playerLocked;
		this.pendingMotion = 1;
	}

	/**
	 * goalDir is the facing taken on arrival. The walk goes along x first, then y.
	 */
	public final void setGoal(int x, int y, int endDir, int stepSize, boolean playerLocked, boolean animateMotion) {
		GameState.getInstance().playerLocked = playerLocked;
		this.goalX = x;
		this.goalY = y;
		this.goalDir = endDir;
		this.stepSize = stepSize;
		this.animateMotion = animateMotion;
		this.pendingMotion = 2;
	}

	/**
	 * Moves the position directly by stepSize toward shiftDir. runMotion uses this, so no
	 * collision check applies. Values other than 1 to 4 leave the actor still.
	 */
	private void shiftPosition() {
		switch(this.shiftDir) {
		case 1:
			this.posY -= this.stepSize;
			return;
		case 2:
			this.posY += this.stepSize;
			return;
		case 3:
			this.posX -= this.stepSize;
			return;
		case 4:
			this.posX += this.stepSize;
			break;
		default:
			break;
		}
	}

	/**
	 * Stages the same displacement in dx/dy instead, for executeScript to apply.
	 */
	private void shiftOffset() {
		switch(this.shiftDir) {
		case 1:
			this.dy = -this.stepSize;
			return;
		case 2:
			this.dy = this.stepSize;
			return;
		case 3:
			this.dx = -this.stepSize;
			return;
		case 4:
			this.dx = this.stepSize;
			break;
		default:
			break;
		}
	}

	/**
	 * shift is narrowed to a byte. A distance of 0 ends on the first runMotion call without
	 * moving.
	 */
	public final void setScriptMove(int moveDir, int distance, int stepSize, int shift, boolean animateWhilePlaying, boolean playerLocked, boolean animateMotion) {
		GameState.getInstance().playerLocked = playerLocked;
		this.scriptDir = moveDir;
		this.scriptDistance = distance;
		this.stepSize = stepSize;
		this.shiftDir = (byte)shift;
		this.animateWhilePlaying = animateWhilePlaying;
		this.animateMotion = animateMotion;
		this.pendingMotion = 3;
	}

	/**
	 * Runs the motion chosen by setPath, setGoal or setScriptMove while controlMode is 3, then
	 * hands the actor back to controlMode 1. Paths and goals advance a waiting script step
	 * directly; scripted moves do so through groupSizes.
	 */
	private void runMotion(int motion) {
		switch(motion) {
		case 1:
			// The pose follows the path's direction entry. Position changes along one axis at a
			// time, and the call that reaches a target only snaps and advances the index.
			this.dir = this.pathDirs[this.pathIndex];
			switch(this.dir) {
			case 1:
				if(this.posY > this.pathTargets[this.pathIndex]) {
					this.moveState = 1;
					this.posY -= this.stepSize;
				} else {
					this.posY = this.pathTargets[this.pathIndex];
					++this.pathIndex;
				}
				break;
			case 2:
				if(this.posY < this.pathTargets[this.pathIndex]) {
					this.moveState = 1;
					this.posY += this.stepSize;
				} else {
					this.posY = this.pathTargets[this.pathIndex];
					++this.pathIndex;
				}
				break;
			case 3:
				if(this.posX > this.pathTargets[this.pathIndex]) {
					this.moveState = 1;
					this.posX -= this.stepSize;
				} else {
					this.posX = this.pathTargets[this.pathIndex];
					++this.pathIndex;
				}
				break;
			case 4:
				if(this.posX < this.pathTargets[this.pathIndex]) {
					this.moveState = 1;
					this.posX += this.stepSize;
				} else {
					this.posX = this.pathTargets[this.pathIndex];
					++this.pathIndex;
				}
				break;
			default:
				break;
			}

			if(this.pathIndex > this.pathDirs.length - 1) {
				this.moveState = 0;
				if(this.script.looping) {
					++this.script.loopCounter;
				}

				this.controlMode = 1;
				this.engaged = false;
				if(this.moveType == 2) {
					this.wanderState = 1;
				} else {
					this.wanderState = 0;
					// Actors that do not wander keep facing the direction of the last path entry.
					// The index is read before it is reset below.
					this.dir = this.pathDirs[this.pathIndex - 1];
				}

				this.pathIndex = 0;
				GameState.getInstance().npcPathMoving = false;
				GameState.getInstance().playerLocked = false;
			}
			break;
		case 2:
			// Arrival is tested before stepping. The call after the last step therefore does no
			// movement and only hands the actor back to controlMode 1.
			if(this.posX == this.goalX && this.posY == this.goalY) {
				this.moveState = 0;
				this.dir = this.goalDir;
				if(this.script.looping) {
					++this.script.loopCounter;
				}

				this.controlMode = 1;
				this.engaged = false;
				if(this.moveType == 2) {
					this.wanderState = 1;
				} else {
					this.wanderState = 0;
				}

				this.pathIndex = 0;
				GameState.getInstance().npcGoalMoving = false;
				GameState.getInstance().playerLocked = false;
				break;
			}

			if(this.posX < this.goalX) {
				this.moveState = 1;
				this.dir = 4;
				this.posX += this.stepSize;
				if(this.posX >= this.goalX) {
					this.posX = this.goalX;
				}
			}

			if(this.posX == this.goalX && this.posY < this.goalY) {
				this.moveState = 1;
				this.dir = 2;
				this.posY += this.stepSize;
				if(this.posY >= this.goalY) {
					this.posY = this.goalY;
				}
			}

			if(this.posX > this.goalX) {
				this.moveState = 1;
				this.dir = 3;
				this.posX -= this.stepSize;
				if(this.posX <= this.goalX) {
					this.posX = this.goalX;
				}
			}

			if(this.posX == this.goalX && this.posY > this.goalY) {
				this.moveState = 1;
				this.dir = 1;
				this.posY -= this.stepSize;
				if(this.posY <= this.goalY) {
					this.posY = this.goalY;
				}
			}
			break;
		case 3:
			// The move ends on the call after progress reaches the distance. Example: distance 16
			// with step 8 moves on two calls and finishes on the third. stepSize is zeroed here
			// too.
			if(this.scriptProgress >= this.scriptDistance) {
				this.scriptProgress = 0;
				this.scriptDistance = 0;
				this.stepSize = 0;
				if(GameState.getInstance().groupSizes != null) {
					int count = GameState.getInstance().groupSizes.length;

					// Each finishing actor lowers every group counter by one. Example: {2,3}
					// becomes {1,2}, then {0,1}, where index 0 hits zero, a looping script gains
					// one loop and the group flags clear. A third finisher gives {-1,0}: the last
					// index hits zero and the array is dropped.
					for(int index = 0; index < count; ++index) {
						--GameState.getInstance().groupSizes[index];
						if(GameState.getInstance().groupSizes[index] == 0) {
							if(this.script.looping) {
								++this.script.loopCounter;
							}

							if(index == count - 1) {
								GameState.getInstance().groupSizes = null;
							}

							GameState.getInstance().npcGroupMoving = false;
							GameState.getInstance().playerLocked = false;
						}
					}
				}

				if(this.moveType == 2) {
					this.wanderState = 1;
				} else {
					this.wanderState = 0;
				}

				this.controlMode = 1;
				break;
			}

			// Moves first and counts afterwards, so progress equals the pixels moved so far.
			this.dir = this.scriptDir;
			this.moveState = 1;
			this.shiftPosition();
			this.scriptProgress += this.stepSize;
			break;
		default:
			break;
		}

		// Runs on the finishing call too, after controlMode has gone back to 1.
		this.updateScriptAnimation(motion);
	}

	/**
	 * -1 until an id is assigned.
	 */
	public int id = -1;
	/**
	 * Shared by all actors: pixels per free step in executeScript and followLeader.
	 */
	public static int moveSpeed = 4;
	/**
	 * Extra pixel added to each free step in executeScript; 1 while riding, otherwise 0.
	 */
	public int moveDist;
	// step length used while wandering
	public int wanderStep;
	// 2 while the player is inside the sensor box
	public static int collideState;
	public SpriteAnimation animation;
	public Image image;
	public int action;
	/**
	 * 0 executeScript, 2 followLeader, 3 runMotion, 4 idle; 1 and any other value
	 * moveAutonomously.
	 */
	public int controlMode;
	/**
	 * 0 standing pose, 1 walking pose and movement.
	 */
	public int moveState;
	public int moveType;
	/**
	 * Team 1 runs the facing and event logic in updateFrame. In collideActors, touching a team-1
	 * actor ends the check, team 2 is pushed or turned, and team 3 is passed over.
	 */
	public byte team;
	public boolean isBlocker;
	/**
	 * Pending step for this frame, added to the position and then cleared.
	 */
	public int dx;
	public int dy;
	public int posX;
	public int posY;
	public boolean visible;
	public boolean active;
	public GameScreen map;
	/**
	 * Offsets from posX/posY plus an eventId. An eventId below 0 means no event.
	 */
	public Event hitBox;
	/**
	 * Wider box used only by seekPlayer to sense the player.
	 */
	public Event sensorBox;
	public boolean showBounds;
	/**
	 * When false, the rest countdown in moveAutonomously is running.
	 */
	public boolean restDone = true;
	public boolean engaged;
	public boolean animated;
	public boolean cameraFollow;
	public boolean invincible;
	/**
	 * Copied into moveState by wandering move types: 0 rests, 1 walks.
	 */
	public int wanderState = 1;
	public int tag;
	public String scriptPath;
	public String scriptFileName;
	public String playSound;
	public String animPath;
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	public int walkSpeed;
	public int scaleFactor;
	public int oscillationPeriod;
	public int playPathR;
	public int playPathX;
	public int playPathY;
	public int playPathW;
	public int playPathH;
	public int spriteX;
	public int spriteY;
	public int layer;
	public int dir;
	public int[] frameData;
	public int[] frameTimes;
	public boolean staticImage;
	public boolean flipAnimation;
	public boolean actionQueued;
	public Vector skills = new Vector(10);
	public boolean mirrored;
	/**
	 * Frames left to rest; moveAutonomously rearms it at 20 after each rest.
	 */
	public int restTime = 10;
	public byte kind;
	public boolean fast;
	public boolean locked;
	public int homeX;
	public int homeY;
	public int homeDir;
	public int homeAction;
	public int homeMode;
	public boolean groundFlip;
	public boolean ignoreBlock;
	public String resName;
	/**
	 * Captured from GameState when the actor is built, so a later replacement of progress is not
	 * seen here.
	 */
	public ScriptRunner script = GameState.getInstance().progress;
	/**
	 * Event id that already fired for the current contact; -1 when clear.
	 */
	private int latchedEvent = -1;
	private SpriteAnimation effectAnim;
	private int effectAction;
	private int effectOffsetX;
	private int effectOffsetY;
	// effect repeats, also the countdown of a queued action
	private int repeatCount;
	public boolean isEffect;
	public boolean pushed;
	public int defaultAction;
	/**
	 * Blink countdown; rearmed to 6 when invincibility ends.
	 */
	public int invincibleTime = 6;
	public int defaultDirection;
	public int groupId;
	public int priority;
	public boolean hidden;
	public Event probe;
	/**
	 * Frames until contact is noticed again after a random turn away.
	 */
	private int lockTime = 0;
	/**
	 * False while reactToContact ignores contact.
	 */
	private boolean contactReady = true;
	/**
	 * Motion kind for controlMode 0: 0 free, 1 path, 2 goal, 3 shift.
	 */
	public byte logicState;
	public int scriptProgress;
	public Random rng;
	public boolean flipToggle;
	/**
	 * Facing wanted by wanderers and chasers; copied to dir each frame.
	 */
	public int wanderDir = 1;
	/**
	 * Facing of horizontal-only movers: 3 or 4.
	 */
	public int dirHorizontal = 3;
	/**
	 * Facing of vertical-only movers: 1 or 2.
	 */
	public int dirVertical = 1;
	public int goalX;
	public int goalY;
	public int goalDir;
	/**
	 * Signed x and y distances for startApproach, cleared on return.
	 */
	public int targetX;
	public int targetY;
	public int targetDir;
	public boolean approaching;
	public boolean returning;
	public int[] pathDirs;
	public int[] pathTargets;
	public int stepSize;
	public boolean animateMotion;
	public int scriptDir;
	public int scriptDistance;
	/**
	 * Direction of the actual displacement in a shift, separate from the facing in scriptDir.
	 */
	public byte shiftDir;
	public boolean animateWhilePlaying;
	/**
	 * Motion runMotion performs: 1 path, 2 goal, 3 shift.
	 */
	public int pendingMotion;
	/**
	 * Current path entry, reset to 0 when a path ends.
	 */
	public int pathIndex;
	// role stats, read from role.bin by GameState.loadRole and kept in saves
	public String roleName;
	public String faceName;
	public String battleAniPath;
	public int level;
	public int exp;
	public int expNext;
	public int hp;
	public int hpBase;
	public int mp;
	public int mpBase;
	public int attackBase;
	public int defenseBase;
	public int spiritBase;
	public int magicBase;
	public int baseSpirit;
	public int baseMagic;
	public int power;
	public int weaponId;
	public int equipId;
	public int learnMagicId;
	public int stage;
	public int[] hitFrames;
	public int[] critHitFrames;
	public boolean joined;
	public boolean leveled;
	// battle runtime of a hero
	public boolean acted;
	public boolean dead;
	public boolean hpDone;
	public boolean mpDone;
	public int actionType;
	public int critTime;
	public int dodgeTime;
	public int guard;
	public int hitCount;
	public int hpChange;
	public int hpShown;
	public int mpChange;
	public int mpShown;

	public void resetStats() {
	}

}
