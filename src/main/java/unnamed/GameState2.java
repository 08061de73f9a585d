/*
 * Holds the current scene and swaps it by numeric id. switchScene clears the engine flags and
 * pause, then tears down the old scene, stopping the sound if music is on. It then builds the
 * scene for the id and loads it. init starts scene 1 with frameInterval 60.
 */
package unnamed;

public final class GameState2 {
	public  GameEngine engine = GameEngine.getInstance();
	private GameScene  currentScene;

	public final void init() {
		engine.frameInterval = 60;
		switchScene(1);
	}

	public final void dispose() {
		if(currentScene != null) {
			currentScene.unload();
		}
	}

	public final GameScene getCurrentScene() {
		return currentScene;
	}

	public final void switchScene(int sceneId) {
		GameEngine.clearFlags();
		engine.paused = false;

		if(currentScene != null) {
			if(GameState.getInstance().musicOn) {
				engine.stopSound();
			}

	        // The engine is marked inactive before unload, and the reference is dropped before
	        // System.gc so the old scene can be collected.
	        engine.active = false;
            currentScene.unload();
            currentScene = null;
			System.gc();
		}

		switch(sceneId) {
			case 1:
				currentScene = new LogoScene();
			break;
			case 2:
				currentScene = new MusicOptionScreen();
			break;
			case 3:
				currentScene = new StoryScreen();
			break;
			case 4:
				// Scene 4 reuses the map screen held by GameState instead of building a new one.
				GameState.getInstance().resetMapScreen();
				currentScene = GameState.getInstance().mapScreen;
			break;
			case 5:
				currentScene = new BattleScreen();
			break;
			case 7:
				currentScene = new LoadingScreen();
			break;
			default:
			break;
		}

		currentScene.load();
	}
}
