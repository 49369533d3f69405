/**
 * Loads the hero's sprite set on its own thread while the loading screen shows, then puts the hero
 * on the start map; world.loadingStage is -1 again when it is done. Mode 0 starts a new game, mode
 * 3 goes on from the save.
 */
final class SceneLoader implements Runnable {

    private final GameCanvas world;
    private final int mode;

    SceneLoader(GameCanvas world, int mode) {
        this.world = world;
        this.mode = mode;
        // Stage 0 is set before the thread starts, so the loading screen sees loading begin before
        // run does.
        world.loadingStage = 0;
        new Thread(this).start();
    }

    public void run() {
        world.loadingStage = 1;
        SpriteData.images[4] = world.canvas.loadImage("/hero/0.png");
        world.loadingStage = 2;
        byte[] data = world.readResource("/hero/0.dat");
        world.readPos = 0;
        SpriteData.modules[4] = world.readShortTable(data);
        SpriteData.frames[4] = world.readShortFrames(data);
        // Stages 1 to 3 mark progress. -1 is set only after the hero is placed and its role level
        // set.
        world.loadingStage = 3;
        world.hero.mapIndex = 0;
        // (240 - 24) / 2 = 108, centred across the screen.
        world.hero.x = (240 - Hero.WIDTH) / 2;
        world.hero.y = 160;
        // Mode 3 carries the saved role level into the live one; a new game starts at 0.
        world.roleProgress[0] = mode == 3 ? world.roleFlags[0] : 0;
        world.loadingStage = -1;
    }
}
