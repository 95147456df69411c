/*
 * Loads one track from a binary resource into segments with roadside sprites, builds a minimap
 * image and the cars, then runs the race view each frame through update() and draws it through
 * render(). load() must run first: it fills the static horizon images and the layout rectangles
 * that render() reads, and it creates the cars, camera and scratch arrays that update() uses.
 * update() steps the opening camera phases kept in GameCanvas.racePhase, advances the cars,
 * recomputes places with sortCars() and moves the camera after the followed car. It ends with
 * buildRenderList(), which hands nearby sprites to the Renderer for the next render(). release()
 * drops the per-race objects, so load() is needed again before either of the other two runs.
 */
package com;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.moregame.GfxUtil;
import app.moregame.Metrics;
import app.sprite.AnimationPlayer;
import geometry.Arch;
import geometry.Geometry;
import geometry.Sprite;
import geometry.Vector3;

/* 
 * TrackScreen的作用，跑道的游戏画面，跑车，控制操作，画面显示
 */
public final class TrackScreen implements GameConfig, Metrics {
	public int pointCount;//跑道点数
	public Arch[] segments;//跑道分段
	public int[] segmentTypes;//分段类型：0普通，1和2为特殊路段
	public boolean finished;//倒计时结束标记
	private int frameCounter;//测累计帧值
    public int elapsed; //已过时钟
	public int clock; //时钟标记
    public int startTime;//开始时间
	public Renderer camera;
	private Vector3 cameraPos = new Vector3();//位置
	private Vector3 carPos = new Vector3();
	private Vector3 offsetPos = new Vector3();
	private Vector3 cameraTarget = new Vector3();
	/**
	 * Distance from the camera to the car it circles or follows; the orbiting phases bounce it
	 * between 500 and 2400, and the countdown settles it at 550.
	 */
	private int cameraDist;
	/**
	 * Per-frame change of cameraDist, flipped to -10 above 2400 and to +10 below 500; phase 1
	 * applies it doubled and phase 2 tripled.
	 */
	private int zoomSpeed;
	/**
	 * Degrees added to the camera heading each frame while it orbits.
	 */
	private int rotateSpeed;
	public Racer[] cars;//车对象
	//镜头跟随的车
	private int followIndex;
	/**
	 * Scratch arrays for sortCars(), sized to the car count: progress key (later reused as rank),
	 * distance to the next segment's line, and car index, packed from slot 0 with unfinished cars
	 * only.
	 */
	private int[] sortKeys;
	private long[] sortDistances;
	private int[] sortOrder;
	/**
	 * Frames left to show message; update() counts it down and render() draws message only while
	 * it is positive in phase 4.
	 */
	public int messageTimer;
	public String message;
	
	private Image minimapImage;
	/**
	 * Minimap pixel coordinates of each track point's midpoint, relative to the minimap image's
	 * top-left corner; render() adds layout[0] and layout[1].
	 */
	private int[] minimapX;
	private int[] minimapY;
	private Vector3 trackPoint = new Vector3();
	private AnimationPlayer dashboard;    //仪表盘
	private AnimationPlayer progressBar;  //进度条
	private AnimationPlayer itemIcons;
	private AnimationPlayer popupSprite;  //精灵
	private AnimationPlayer resultSprite; //结果框
	public AnimationPlayer launchPopup;
	public AnimationPlayer notice;
	private AnimationPlayer hintSprite;
	/**
	 * Divisor from world units to minimap pixels, computed once in load().
	 */
	private static int scale;
	/**
	 * Screen rectangles read in groups of four as x, y, width, height; for example layout[0..3]
	 * place and size the minimap and layout[44..47] centre the message.
	 */
	private static int[] layout;
	private static Image tileImage;
	private static int tileWidth;
	private static int tileHeight;
    private static Image backdropImage;
	/**
	 * Screen row of the horizon: ground is filled below it, sky above, and horizon tiles stand
	 * with their bottom on it.
	 */
	private static int horizonY;
	private static int tileCount;
	/**
	 * Pixel width of one full turn of horizon tiles; render() maps the camera heading from 0–360
	 * onto 0..tileSpan.
	 */
	private static int tileSpan;
	public TrackScreen() {
	}
	/*
	 * 生成跑道的游戏画面内容，为渲染对象赋值
	 */
	public final void load(){
		//加载地平线贴图
		tileImage = GfxUtil.loadImage(GameConfig.tileImagePaths[GameCanvas.groupIndex]);
		// The static image fields set here are shared by every TrackScreen, and everything below
		// is chosen by GameCanvas.groupIndex.
		tileWidth = tileImage.getWidth();
		tileHeight = tileImage.getHeight();
        backdropImage = GfxUtil.loadImage(GameConfig.backdropImagePaths[GameCanvas.groupIndex]);
		backdropImage.getWidth();
		backdropImage.getHeight();
		horizonY = 160;
		// Enough tiles to cover 720 pixels plus one; with 100-pixel tiles this gives 8 tiles and a
		// tileSpan of 800.
		tileCount = 720 / tileWidth + 1;
		tileSpan = tileCount * tileWidth;
		layout = new int[52];
		dashboard = new AnimationPlayer(GameCanvas.gameData, 90, true);
		dashboard.selectSequence(0);
		// layout must be filled here, before the progress bar is placed and before the minimap is
		// sized from it.
		dashboard.getHitboxes(layout, 4, -120, -160);
		//为每辆车登记所需的帧
		for(int i = 0;i < GameCanvas.racerCount;i++) {
			// Two image sets per car and depth level, indexed in runs of DEPTH_LEVELS.length: one
			// run from 0 chosen by racer type and one from 24 chosen by skin; with 6 levels, type
			// 2 loads 12 to 17.
			for(int j = 0;j < GameConfig.DEPTH_LEVELS.length;j++) {
				GameCanvas.gameData.loadImages(0 + GameCanvas.racerTypes[i] * GameConfig.DEPTH_LEVELS.length + j);
				GameCanvas.gameData.loadImages(24 + GameCanvas.racerSkins[i] * GameConfig.DEPTH_LEVELS.length + j);
			}
		}
		for(int i = 0;i < GameConfig.DEPTH_LEVELS.length;i++) {
			GameCanvas.gameData.loadImages(i + 48);
			GameCanvas.gameData.loadImages(i + 54);
			GameCanvas.gameData.loadImages(i + 60);
		}
		
		// Loaded for the current group only; sprites of type 50 later take their texture from the
		// same index 66 + groupIndex.
		GameCanvas.gameData.loadImages(66 + GameCanvas.groupIndex);
		GameCanvas.gameData.loadImages(74);
        GameCanvas.gameData.loadImages(78);
        GameCanvas.gameData.loadImages(79);
		GameCanvas.gameData.loadImages(70);
		GameCanvas.gameData.loadImages(87);
		GameCanvas.gameData.loadImages(88);
		GameCanvas.gameData.loadImages(80);
		GameCanvas.gameData.loadImages(72);
		GameCanvas.gameData.loadImages(77);
		GameCanvas.gameData.loadImages(83);
		GameCanvas.gameData.loadImages(71);
		GameCanvas.gameData.loadImages(84);
		GameCanvas.gameData.loadImages(85);
		GameCanvas.gameData.loadImages(86);
		GameCanvas.gameData.loadImages(89);
		GameCanvas.gameData.loadImages(91);
		GameCanvas.gameData.loadImages(92);
		GameCanvas.gameData.loadImages(93);
		// Centred on layout[28..31] once; render() paints it there without moving it again.
		progressBar = new AnimationPlayer(GameCanvas.gameData, 83, false);
		progressBar.setPosition(layout[28] + layout[30] / 2, layout[29] + layout[31] / 2);
		progressBar.selectSequence(0);
		itemIcons = new AnimationPlayer(GameCanvas.gameData, 86, false);
		itemIcons.selectSequence(0);
		popupSprite = new AnimationPlayer(GameCanvas.gameData, 89, false);
		popupSprite.selectSequence(0);
		popupSprite.setPosition(120,160);
		// hintSprite exists only outside replay and while GameData.isFinished is false; render()
		// uses it only under those same flags plus the player's car not being finished.
		if(!GameCanvas.replayActive && !GameData.isFinished) {
			hintSprite = new AnimationPlayer(GameCanvas.gameData, 119, true);
		}
		
		DataInputStream dis = null;
		try {
			// Resource name uses 1-based numbers, e.g. groupIndex 0 and groupRemainder 2 give
			// /track/1-3.bin.
			dis = new DataInputStream(new Object().getClass().getResourceAsStream(new StringBuffer().append("/track/").append(GameCanvas.groupIndex + 1).append("-").append(GameCanvas.groupRemainder + 1).append(".bin").toString()));
			// Stream layout: a short point count, then per point four ints (x1, z1, x2, z2), a
			// sprite-count byte and that many sprite records.
			this.pointCount = dis.readShort();

			this.segments = new Arch[pointCount];

			this.segmentTypes = new int[pointCount];
			for(int k = 0;k < pointCount;k++) {
				long x1 = dis.readInt();
				long z1 = dis.readInt();
				long x2 = dis.readInt(); 
				long z2 = dis.readInt();
				// The Arch receives the second pair first; both ends get y 0.
				this.segments[k] = new Arch(new Vector3(x2, 0, z2), new Vector3(x1, 0, z1));//y轴传0
				this.segmentTypes[k] = 0;

				// A count of zero or less leaves this segment's sprites unset, which update() and
				// buildRenderList() check for null.
				byte spriteCount = dis.readByte();
				if(spriteCount > 0) {
					Sprite[] sprites = new Sprite[spriteCount];
					for(int l = 0;l < spriteCount;l++) {
						trackPoint.set(dis.readInt(), 0, dis.readInt());
						byte spriteType = dis.readByte();
						byte offsetX = 0; //偏移量
						byte offsetZ = 0;
						int extent = 0;
						short angle = 0;
						// Type 0 records read offsets, extent, angle and kind; type 1 records read
						// extent, angle and kind. The fields are read even when no sprite is made,
						// so the next record starts at the right byte.
						switch(spriteType) {
							case 0: {
								offsetX = dis.readByte();
								offsetZ = dis.readByte();
								extent = dis.readByte();
								angle = dis.readShort();
								byte kind = dis.readByte();
								switch(kind) {
									case 0:{
										sprites[l] = new Sprite(1, -1);
										break;
									}
									case 1: {
										sprites[l] = new Sprite(2, -1);
										break;
									}
									case 2: {
										sprites[l] = new Sprite(3, -1);
										break;
									}
									case 3: {
										sprites[l] = new Sprite(5, -1);
										break;
									}
									case 4: {
										sprites[l] = new Sprite(6, -1);
										break;
									}
									case 5: {
										// Kinds 5 and 6 make no sprite; they mark the segment
										// type, which later picks a fixed span colour instead of
										// the alternating one.
										this.segmentTypes[k] = 1;
										break;
									}
									case 6: {
										this.segmentTypes[k] = 2;
										break;
									}
								}
								break;
							}
							case 1: {
								offsetX = 0;
								offsetZ = 0;
								extent = dis.readByte();
								angle = dis.readShort();
								byte kind = dis.readByte();

								// Type 1 kinds replace the extent just read and the offsets with
								// fixed values; any kind not listed leaves the slot null.
								switch(kind) {
									case 0: {
										offsetX = 100;
										offsetZ = 100;
										extent = 800;
										sprites[l] = new Sprite(10, 50);
										break;
									}
									case 2: {
										offsetX = 50;
										offsetZ = 50;
										extent = 400;
										// This object is made only when GameCanvas.raceMode is
										// 0. Otherwise its slot stays null and is removed below.
										if(GameCanvas.raceMode == 0) {
											sprites[l] = new Sprite(10, 0x003d);
										}
										break;
									}
									case 3: {
										offsetX = 50;
										offsetZ = 50;
										extent = 400;
										sprites[l] = new Sprite(10, 0x003c);
										break;
									}
								}
								break;
							}
						}

						// Null slots (kinds 5 and 6, unlisted kinds, or kind 2 outside raceMode 0)
						// skip setup and are removed after this loop.
						if(sprites[l] == null) continue;
						sprites[l].setOrigin(trackPoint, offsetX, offsetZ, extent, angle);

						// Cases match the first constructor argument used above and choose
						// vertices, faces and colours; the colour table is indexed by group for
						// cases 1, 2, 3 and 5.
						switch(sprites[l].groupId) {
							case 1: {
								sprites[l].build(GameConfig.kind1Verts, GameConfig.kind1Faces, GameConfig.kind1Colors[GameCanvas.groupIndex]);
								break;
							}
							case 2: {
								sprites[l].build(GameConfig.kind2Verts, GameConfig.kind1Faces, GameConfig.kind2Colors[GameCanvas.groupIndex]);
								break;
							}
							case 3: {
								sprites[l].build(GameConfig.kind3Verts, GameConfig.kind3Faces, GameConfig.kind3Colors[GameCanvas.groupIndex]);
								break;
							}
							case 5: {
								sprites[l].build(GameConfig.kind5Verts, GameConfig.kind5Faces, GameConfig.kind5Colors[GameCanvas.groupIndex]);
								break;
							}
							case 6: {
								sprites[l].build(GameConfig.kind6Verts, GameConfig.kind6Faces, GameConfig.kind6Colors);
								break;
							}
							case 10: {
								sprites[l].build(GameConfig.kind10Verts, GameConfig.kind10Faces, GameConfig.kind10Colors);
								break;
							}
						}
						// Only sprites with a non-negative type link their first face back to
						// themselves.
						if(sprites[l].type >= 0) {
							sprites[l].faces[0].sprite = sprites[l];
						}
						// Texture indices match images loaded above: 66 + groupIndex, 70 and 71.
						switch(sprites[l].type) {
							case 50: {
								sprites[l].setTexture(GameCanvas.gameData, 66 + GameCanvas.groupIndex);
								break;
							}
							case 60: {
								sprites[l].setTexture(GameCanvas.gameData, 70);
								break;
							}
							case 61: {
								sprites[l].setTexture(GameCanvas.gameData, 71);
								break;
							}
						}
					}
					this.segments[k].setSprites(sprites);
					//去掉未生成的空位
					for(int l = 0;l < this.segments[k].sprites.length;l++) {
						// Decrementing l makes the same index be checked again after removeSprite,
						// and the bound reads sprites.length on every pass.
						if(this.segments[k].sprites[l] == null) {
							this.segments[k].removeSprite(l);
							l--;
						}
					}
				}
			}

			// Point k is joined to point k + 1 by a road span and a wall; the last point is joined
			// back to point 0 after the loop, closing the track into a loop.
			for(int k = 0;k < pointCount - 1;k++) {
				int spanColor = 0;
				switch(this.segmentTypes[k]) {
					case 0: {
						// Plain segments alternate the group's two colours by parity, e.g. k = 4
						// uses colour 0 and k = 5 colour 1.
						spanColor = (k % 2 == 0 ? GameConfig.segmentColors[GameCanvas.groupIndex][0] : GameConfig.segmentColors[GameCanvas.groupIndex][1]);
						break;
					}
					case 1: {
						spanColor = 0xf7cc34;
						break;
					}
					case 2: {
						spanColor = 0x62ebfb;
						break;
					}
				}
				this.segments[k].addSpan(this.segments[k + 1].start, this.segments[k + 1].end, spanColor);
				this.segments[k].addArch(this.segments[k + 1].start, this.segments[k + 1].end, 40, 60, GameConfig.wallSideColors[GameCanvas.groupIndex], GameConfig.wallTopColors[GameCanvas.groupIndex]);
			}
			// The closing span is white whatever the last segment's type.
			this.segments[pointCount - 1].addSpan(this.segments[0].start, this.segments[0].end, 0xffffff);
			this.segments[pointCount - 1].addArch(this.segments[0].start, this.segments[0].end, 40, 60, GameConfig.wallSideColors[GameCanvas.groupIndex], GameConfig.wallTopColors[GameCanvas.groupIndex]);
		}catch(Exception e) {
			// A read error is only printed; load() carries on to the minimap with whatever was
			// built.
			e.printStackTrace();
		}finally {
			try {
				if(dis != null) {
					dis.close();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// The minimap uses each segment's midpoint, taking world z as screen y.
		minimapX = new int[pointCount];
        minimapY = new int[pointCount];
        int minX = (int)segments[0].midpoint.x;
        int maxX = (int)segments[0].midpoint.x;
        int minZ = (int)segments[0].midpoint.z;
		int maxZ = (int)segments[0].midpoint.z;
		
		for(int k = 0;k < pointCount;k++) {
			minimapX[k] = (int)segments[k].midpoint.x;
			minimapY[k] = (int)segments[k].midpoint.z;
			if(minimapX[k] < minX) {
				minX = minimapX[k];
			}
			if(minimapX[k] > maxX) {
				maxX = minimapX[k];
			}
			if(minimapY[k] < minZ) {
				minZ = minimapY[k];
			}
			if(minimapY[k] > maxZ) {
				maxZ = minimapY[k];
			}
		}
		
		// One divisor fits the larger extent into the panel less margins of 22 and 18 pixels.
		// Example: x extent 3000 with layout[2] 52 gives 100, z extent 2000 with layout[3] 48
		// gives 66, so scale is 100.
		scale = Math.max((maxX - minX) / (layout[2] - 14 - 8), (maxZ - minZ) / (layout[3] - 10 - 8));
		for(int l = 0;l < pointCount;l++) {
			// Subtracting the minimum and adding half the leftover space centres the track; with
			// the numbers above, every x gets (52 - 30) / 2 = 11 added.
			minimapX[l] = (minimapX[l] - minX) / scale + (layout[2] - (maxX - minX) / scale) / 2;
			minimapY[l] = (minimapY[l] - minZ) / scale + (layout[3] - (maxZ - minZ) / scale) / 2;
		}
		
		int[] minimapPixels = new int[layout[2] * layout[3]];
		Image minimapPic = Image.createImage(layout[2], layout[3]);
		Graphics minimapGraphics = minimapPic.getGraphics();
		// Panel first, then the green track line closed back to point 0, then a small marker at
		// point 0.
		GameCanvas.drawFramedPanel(minimapGraphics, 0, 0, layout[2], layout[3], null, 0);
		minimapGraphics.setColor(0x15dd0b);
		for(int i = 0;i < pointCount - 1;i++) {
			minimapGraphics.drawLine(minimapX[i], minimapY[i], minimapX[i + 1], minimapY[i + 1]);
		}
		minimapGraphics.drawLine(minimapX[pointCount - 1], minimapY[pointCount - 1], minimapX[0], minimapY[0]);
		minimapGraphics.setColor(0xfffed0);
		minimapGraphics.fillRoundRect(minimapX[0] - 2, minimapY[0] - 2, 5, 5, 1, 1);
		minimapPic.getRGB(minimapPixels, 0, layout[2], 0, 0, layout[2], layout[3]);
		//白色背景变透明
		for(int i = 0;i < layout[2] * layout[3];i++) {
			// Pixels whose RGB is exactly 0xffffff become 0, which is transparent because
			// createRGBImage below is told to use alpha.
			if((minimapPixels[i] & 0xffffff) == 0xffffff) {
				minimapPixels[i] = 0;
			}
		}
		minimapImage = Image.createRGBImage(minimapPixels, layout[2], layout[3], true);
		cars = new Racer[GameCanvas.racerCount];
		
		for(int i = 0;i < cars.length;i++){
			cars[i] = new Racer(i);
		}
		
		// The camera starts on the player's car. In replay, the centre key or 5 (key 32784) in
		// update() cycles it through all cars.
		this.followIndex = GameCanvas.playerIndex;
		this.sortKeys = new int[cars.length];
		this.sortDistances = new long[cars.length];
		this.sortOrder = new int[cars.length];
		// Places are set before the first update() so the dashboard has them from the start.
		sortCars();
		
		this.camera = new Renderer(800);
		Renderer.setFocalLength(Geometry.focalLength(240, 320) / 2);
		this.cameraDist = 2400;
		// Starts 225 degrees off the player's angle; phase 1 of update() turns it until it is
		// within 6 degrees of that angle.
		camera.setHeading(cars[GameCanvas.playerIndex].angle + 225);
		// The camera sits cameraDist behind segment 1's midpoint along heading + 180 and 0.65 ×
		// cameraDist above it; sin and cos results are shifted right 16 bits as fixed-point
		// values. With 2400 the height is 1560.
		this.cameraTarget.set(
				segments[1].midpoint.x
						- (cameraDist * Geometry.sin(camera.heading + 180) >> 0x10),
				segments[1].midpoint.y + cameraDist * 650 / 1000,
				segments[1].midpoint.z
						- (cameraDist * Geometry.cos(camera.heading + 180) >> 0x10));

		this.camera.setPosition(cameraTarget);

		finished = false;
		frameCounter = 0;
		elapsed = 0;
        // startTime and clock start equal, and once finished is set update() advances clock and
        // elapsed together, so elapsed + startTime == clock holds unless elapsed changes on its
        // own, as in the key 1024 branch.
        startTime = (int)(System.currentTimeMillis() % 10000L);
		clock = startTime;
		// The opening orbit zooms inward and turns 3 degrees per frame.
		zoomSpeed = -10;
		rotateSpeed = 3;
		
		// Seeding with the shared game seed makes later GfxUtil random values repeat for the same
		// seed.
		GfxUtil.seedRandom(GameCanvas.gameSeed);
	}
	/*
	 * 跑图的游戏画面，动作更新，处理不同状态，特效，结束画面效果的更新
	 */
	public final void update() {
		// finished is set when the countdown ends, so this branch is the running race, where
		// elapsed, clock and frameCounter count frames; before it, phases 1, 2 and 4 run in that
		// order.
		if(finished) {
			frameCounter++;
			elapsed++;
			clock++;
			// A commentary line is posted when the sum of the player's x and z is a multiple of
			// 400 and no message is pending; it names the car whose place is 0.
			if((cars[GameCanvas.playerIndex].origin.x + cars[GameCanvas.playerIndex].origin.z) % 400 == 0 && GameCanvas.message == null) {
				int carIdx = -1;
				for(int j = 0;j < cars.length;j++){
					if(cars[j].place == 0) {
						carIdx = j;
					}
				}
				// The player's own car is the one in slot playerIndex.
				if(carIdx == GameCanvas.playerIndex){
					GameCanvas.message = "[实况播报]目前跑在第一位的是你";
				} else {
					GameCanvas.message = new StringBuffer().append("[实况播报]目前跑在第一位的是").append(GameCanvas.racerNames[carIdx]).toString();
				}
				GameCanvas.messageX = 120;
        		// messageWidth here holds the pixel width of the message text.
        		GameCanvas.messageWidth = GfxUtil.font.stringWidth(GameCanvas.message);
			}
		} else {
			// Phase 1 ends when the orbiting heading comes within 6 degrees of the player's angle;
			// the heading then snaps to that angle.
			if(GameCanvas.racePhase == 1) {
				if(Math.abs(camera.getHeading() - cars[GameCanvas.playerIndex].angle) < 6) {
					camera.setHeading(cars[GameCanvas.playerIndex].angle);
					GameCanvas.racePhase = 2;
				}
			} else {
				if(GameCanvas.racePhase == 2) {
					// Phase 2 ends when the distance is within 20 of 550; it is fixed at 550 and
					// the frame counters restart for phase 4.
					if(Math.abs(cameraDist - 550) < 20) {
						frameCounter = 0;
						elapsed = 0;
                        cameraDist = 550;
						GameCanvas.racePhase = 4;
					}
				} else {
					if(GameCanvas.racePhase == 4) {
						frameCounter++;
						// Phase 4 lasts 42 frames before finished is set.
						if(frameCounter >= 42) {
							finished = true;
						}
					}
				}
			}
		}
		if(messageTimer > 0) {
			messageTimer--;
		}
		// A negative sprite state counts up by one per frame back to 0; buildRenderList() skips
		// sprites whose state is not 0, so a state of -30 hides a sprite for 30 frames.
		for(int k = 0;k < pointCount;k++) {
			Arch spanSegment = segments[k];
            Sprite[] segSprites = spanSegment.sprites;
			if(segSprites != null) {
				for(int l = 0;l < segSprites.length;l++) {
					if(segSprites[l].state < 0) {
						segSprites[l].state++;
					}
				}
			}
		}
		for(int k = 0;k < cars.length;k++) {
            cars[k].update();
        }
		// Places are recomputed after every car has moved.
		sortCars();
		if(GameCanvas.wasKeyPressed(1024)) {
			// Each frame this key is pressed takes 10 off elapsed but not off clock.
			elapsed -= 10;
		}

		if(GameCanvas.replayActive) {
			//按键切换镜头跟随的车辆
            if(GameCanvas.wasKeyPressed(32784)) {
				// Wraps back to car 0 after the last car.
				followIndex++;
				if(followIndex > cars.length - 1) {
					followIndex = 0;
				}
			}
			// The hint is posted only before finished is set and while no other message is
			// pending.
			if(finished == false && GameCanvas.message == null){
				GameCanvas.message = "按中心键或5键可以切换当前车辆";
				GameCanvas.messageX = 120;
				GameCanvas.messageWidth = GfxUtil.font.stringWidth(GameCanvas.message);
			}
		}

		Racer followedCar = cars[followIndex];
		if(finished) {
            // Once the race runs, the camera orbits the followed car in replay or after that car
            // has finished; otherwise it chases it.
            if(GameCanvas.replayActive || followedCar.finished) {
				//绕车旋转的镜头
				cameraDist += zoomSpeed;
                // Zoom bounces between 500 and 2400 in steps of 10 while the heading turns 3
                // degrees a frame.
                camera.turnTo(camera.getHeading() + rotateSpeed);
                if(cameraDist > 2400) {
					zoomSpeed = -10;
				} else {
					if(cameraDist < 500) {
						zoomSpeed = 10;
					}
				}
				cameraTarget.set(
                        followedCar.origin.x
								- (cameraDist * Geometry.sin(camera.heading + 180) >> 0x10),
						followedCar.origin.y + cameraDist * 650 / 1000,
                        followedCar.origin.z
								- (cameraDist * Geometry.cos(camera.heading + 180) >> 0x10));
			} else {
				//跟随车尾的镜头
				cameraPos.set(camera.position.x, 0, camera.position.z);
				// Chase camera: all three points lie at y 0, and offsetPos is the spot cameraDist
				// straight behind the car along the car's angle.
				carPos.set(followedCar.origin.x, 0, followedCar.origin.z);
				offsetPos.set(
                        followedCar.origin.x
								- (cameraDist * Geometry.sin(followedCar.angle + 180) >> 0x10), 0,
                        followedCar.origin.z
								- (cameraDist * Geometry.cos(followedCar.angle + 180) >> 0x10));
				long backDist;
				// Within 50 units the camera jumps to that spot; otherwise it moves a tenth of the
				// way there (weights 9 and 1 through scale(9,10) and scale(1,10)) and backDist
				// becomes the car-to-spot distance.
				if(offsetPos.subtract(cameraPos).length() <= 50) {
                    cameraTarget.copyFrom(offsetPos);
					backDist = cameraDist;
				} else {
					cameraTarget.copyFrom(cameraPos.scale(9, 10).add(offsetPos.scale(1, 10)));
					backDist = carPos.subtract(offsetPos).length();
				}
				// The heading is turned to look from the moved point to the car, then the final
				// position is rebuilt backDist behind the car along that heading and 0.65 ×
				// backDist up; with 550 that is 357 units above the car.
				camera.aimAt(carPos.subtract(cameraTarget));
				cameraTarget.set(
                        followedCar.origin.x
								- (backDist * Geometry.sin(camera.heading + 180) >> 16),
                        followedCar.origin.y + backDist * 650 / 1000,
                        followedCar.origin.z
								- (backDist * Geometry.cos(camera.heading + 180) >> 16));
			}
            camera.setPosition(cameraTarget);
		} else {
			if(GameCanvas.racePhase == 1) {
				// Opening orbit: the distance changes by twice zoomSpeed, 20 units a frame, with
				// the same 500–2400 bounce.
				cameraDist += zoomSpeed << 1;
				camera.turnTo(camera.getHeading() + rotateSpeed);
			
				if(cameraDist > 2400) {
					zoomSpeed = -10;
				} else {
					if(cameraDist < 500) {
						zoomSpeed = 10;
					}
				}
				cameraTarget.set(
                        followedCar.origin.x
								- (cameraDist * Geometry.sin(camera.heading + 180) >> 0x10),
						followedCar.origin.y + cameraDist * 650 / 1000,
                        followedCar.origin.z
								- (cameraDist * Geometry.cos(camera.heading + 180) >> 0x10));
			} else {
				if(GameCanvas.racePhase == 2) {
					// Phase 2 keeps the heading and only zooms, 30 units a frame; the check at the
					// top of update() stops it near 550.
					cameraDist += zoomSpeed * 3;
					if(cameraDist > 2400) {
						zoomSpeed = -10;
					} else {
						if(cameraDist < 500) {
							zoomSpeed = 10;
						}
					}
					cameraTarget.set(
                            followedCar.origin.x
									- (cameraDist * Geometry.sin(camera.heading + 180) >> 0x10),
							followedCar.origin.y + cameraDist * 650 / 1000,
                            followedCar.origin.z
									- (cameraDist * Geometry.cos(camera.heading + 180) >> 0x10));
				} else {
					// Phase 4 uses the same chase camera as the running race.
					cameraPos.set(camera.position.x, 0, camera.position.z);
					carPos.set(followedCar.origin.x, 0, followedCar.origin.z);
					offsetPos.set(
                            followedCar.origin.x
									- (cameraDist * Geometry.sin(followedCar.angle + 180) >> 0x10), 0,
                            followedCar.origin.z
									- (cameraDist * Geometry.cos(followedCar.angle + 180) >> 0x10));
					long backDist;
					if(offsetPos.subtract(cameraPos).length() <= 50) {
                        cameraTarget.copyFrom(offsetPos);
						backDist = cameraDist;
					} else {
						cameraTarget.copyFrom(cameraPos.scale(9, 10).add(offsetPos.scale(1, 10)));
						backDist = carPos.subtract(offsetPos).length();
					}
					camera.aimAt(carPos.subtract(cameraTarget));
					cameraTarget.set(
                            followedCar.origin.x
									- (backDist * Geometry.sin(camera.heading + 180) >> 16),
                            followedCar.origin.y + backDist * 650 / 1000,
                            followedCar.origin.z
									- (backDist * Geometry.cos(camera.heading + 180) >> 16));
				}
			}
            camera.setPosition(cameraTarget);
		}
		if(GameCanvas.racePhase == 4) {
			// This is the time limit. At 5000 or more, every car not yet finished is marked
			// finished. Its time and current place are recorded in raceTimes and racePlaces.
			if(elapsed >= 5000) {
				for(int j = 0;j < cars.length;j++) {
					if(cars[j].finished) {
						continue;
					}
					cars[j].finished = true;
					// For the player's car only, playerName is cleared and then set to the digest
					// of "T" plus elapsed, only when elapsed + startTime still equals clock.
					if(j == GameCanvas.playerIndex) {
						GameCanvas.playerName = null;
                        if(elapsed + startTime == clock) {
							GameCanvas.playerName = new Md5Digest().digest(new StringBuffer().append("T").append(elapsed).toString());
						}
					}
					// Times are frame counts; render() multiplies them by frameMillis.
					GameCanvas.raceTimes[j] = elapsed;
					GameCanvas.racePlaces[j] = cars[j].place;
				}
			}
			// Runs a single time, since racePhase moves to 5 at the end of this block.
			if(cars[GameCanvas.playerIndex].finished) {
				if(GameCanvas.raceMode == 0) {
					// In raceMode 0 the player's place is compared with the group's rankThreshold:
					// a smaller place picks image 92, otherwise 93.
					if(cars[GameCanvas.playerIndex].place < GameConfig.rankThreshold[GameCanvas.groupIndex]) {
						resultSprite = new AnimationPlayer(GameCanvas.gameData, 92, false);
						resultSprite.selectSequence(0);
						resultSprite.setPosition(120, 160);
					} else {
						resultSprite = new AnimationPlayer(GameCanvas.gameData, 93, false);
						resultSprite.selectSequence(0);
						resultSprite.setPosition(120, 160);
					}
				} else {
					// Without an opponent index, a negative recorded player time picks 92;
					// otherwise 93, plus a dialog naming the other racer when the player's place
					// is 0 and there is more than one name.
					if(GameCanvas.opponentIndex == -1) {
                        if(GameCanvas.raceTimes[GameCanvas.playerIndex] < 0) {
							resultSprite = new AnimationPlayer(GameCanvas.gameData, 92, false);
							resultSprite.selectSequence(0);
							resultSprite.setPosition(120, 160);
							if(GameCanvas.racerNames.length > 1 && GameCanvas.racePlaces[GameCanvas.playerIndex] == 1) {
								GameCanvas.playerName = null;
							}
						} else {
							resultSprite = new AnimationPlayer(GameCanvas.gameData, 93, false);
							resultSprite.selectSequence(0);
							resultSprite.setPosition(120, 160);
							if(GameCanvas.racerNames.length > 1 && GameCanvas.racePlaces[GameCanvas.playerIndex] == 0) {
								GameCanvas.dialogLines = GfxUtil.wrapText(new StringBuffer().append(GameConfig.labelParts[0]).append(GameCanvas.racerNames[1 - GameCanvas.playerIndex]).append(GameConfig.labelParts[1]).toString(), 140, true);
							}
						}
					} else {
                        // With an opponent, the player's time is compared with the integer in
                        // column 4 of that opponent's row; a lower time picks 92.
                        if(GameCanvas.raceTimes[GameCanvas.playerIndex] < Integer.parseInt(GameConfig.opponents[GameCanvas.opponentIndex][4])) {
							resultSprite = new AnimationPlayer(GameCanvas.gameData, 92, false);
							resultSprite.selectSequence(0);
							resultSprite.setPosition(120, 160);
							if(GameCanvas.racerNames.length > 1 && GameCanvas.racePlaces[GameCanvas.playerIndex] == 1) {
								GameCanvas.playerName = null;
							}
						} else {
							resultSprite = new AnimationPlayer(GameCanvas.gameData, 93, false);
							resultSprite.selectSequence(0);
							resultSprite.setPosition(120, 160);
						}
					}
				}
                GameCanvas.racePhase = 5;
			}
		}
		// The render list is rebuilt last, after cars and camera have moved.
		buildRenderList();
	}

	/*
	 * 排序判断
	 */
	private void sortCars() {
		// Ranks unfinished cars by progress and writes their place; finished cars are left out and
		// keep the place they had.
		int count = 0;
        for(int j = 0;j < cars.length;j++) {
			if(cars[j].finished) {
				continue;
			}
			// Progress key is laps times point count plus segment; with 50 points, lap 1 segment 3
			// gives 53, ahead of lap 0 segment 49 at 49.
			sortKeys[count] = cars[j].lap * pointCount + cars[j].segment;
			// Ties are broken by distance to the line of the next segment, wrapping to segment 0
			// after the last; the smaller distance ranks ahead.
			sortDistances[count] = Geometry.distanceToLine(cars[j].origin, segments[(cars[j].segment + 1) % pointCount].start, segments[(cars[j].segment + 1) % pointCount].end);
			sortOrder[count] = j;
			count++;
		}

		int[] order = new int[count];
        for(int i = 0;i < order.length;i++) {
			order[i] = i;
		}
		long tmpDist = 0;
        // Pairwise swap sort into descending key order, carrying distances and order along;
        // afterwards order[i] is the packed slot of the car ranked i.
        for(int i = 0;i < count - 1;i++) {
			for(int j = i + 1;j < count;j++) {
				if(sortKeys[j] > sortKeys[i] || (sortKeys[j] == sortKeys[i] && sortDistances[j] < sortDistances[i])) {
					int tmp = sortKeys[j];
					sortKeys[j] = sortKeys[i];
					sortKeys[i] = tmp;
					tmpDist = sortDistances[j];
					sortDistances[j] = sortDistances[i];
					sortDistances[i] = tmpDist;
					tmp = order[j];
					order[j] = order[i];
					order[i] = tmp;
				}
			}
		}
        // sortKeys is reused to hold each packed slot's rank, 0 for the leader.
        for(int i = 0;i < count;i++) {
			sortKeys[order[i]] = i;
		}
        for(int i = 0;i < count;i++) {
			// Places start after the finished cars: with 4 cars and 1 finished, count is 3 and the
			// unfinished ones get places 1 to 3.
			cars[sortOrder[i]].place = cars.length - count + sortKeys[i];
		}
	}
	/*
	 * 场景渲染
	 */
	public final void render(Graphics g) {
		// Draws sky and ground, the scrolling horizon, the 3D scene from the list built in
		// update(), then the HUD from the layout rectangles, with HUD values taken from the
		// followed car.
		g.setClip(0, 0, 240, 320);
		// 绘制地平线以下区域
		g.setColor(GameConfig.groundColors[GameCanvas.groupIndex]);
		g.fillRect(0, horizonY, 240, 320 - horizonY);
		// 绘制地平线以上区域
		g.setColor(GameConfig.skyColors[GameCanvas.groupIndex]);
		g.fillRect(0, 0, 240, horizonY);
		// 绘制随镜头朝向滚动的地平线贴图
		int scroll = tileSpan * camera.getHeading() / 360;
		// Tiles are laid from the screen centre (x 120) rightwards, then leftwards, starting at
		// scroll modulo tileWidth so they slide as the camera turns; tileSpan 800 and heading 90
		// give scroll 200.
		for(int x = scroll % tileWidth;x < 120;x += tileWidth) {
			g.drawImage(tileImage, x + 120, horizonY - tileHeight, 0);
		}
		for(int x = scroll % tileWidth;x > -120;x -= tileWidth) {
			g.drawImage(tileImage, x + 120 - tileWidth, horizonY - tileHeight, 0);
		}
		// The backdrop is drawn only when scroll is within one tile of either end of the span,
		// placed so it continues across the wrap: with tileSpan 800, scroll 0 puts it at 120 +
		// offset and scroll 780 at 100 + offset.
		if(scroll <= tileWidth) {
			g.drawImage(backdropImage, scroll + 120 + GameConfig.backdropOffsetX[GameCanvas.groupIndex], horizonY - tileHeight + GameConfig.backdropOffsetY[GameCanvas.groupIndex], 0);
		} else if(scroll >= tileSpan - tileWidth) {
			g.drawImage(backdropImage, scroll + 120 - tileSpan + GameConfig.backdropOffsetX[GameCanvas.groupIndex], horizonY - tileHeight + GameConfig.backdropOffsetY[GameCanvas.groupIndex], 0);
		}
		camera.render(g);
		// The clip is set again after camera.render so the HUD can use the whole screen.
		g.setClip(0, 0, 240, 320);
		g.drawImage(minimapImage, layout[0], layout[1], 0);
		// Markers sit on each car's segment point rather than its exact position; the followed car
		// is skipped here and drawn last, larger and red, so it stays on top.
		for(int i = 0;i < cars.length;i++) {
			if(followIndex == i) {
				continue;
			}
			g.setColor(0xffff00);
			g.fillArc(layout[0] + minimapX[cars[i].segment] - 2, layout[1] + minimapY[cars[i].segment] - 2, 4, 4, 0, 360);
		}
		g.setColor(0xff0000);
		g.fillArc(layout[0] + minimapX[cars[followIndex].segment] - 2, layout[1] + minimapY[cars[followIndex].segment] - 2, 5, 5, 0, 360);
		dashboard.selectSequence(1);
		dashboard.setPosition(layout[4] + layout[6] / 2, layout[5] + layout[7] / 2);
		dashboard.paint(g);
		GameCanvas.drawDigits(g, layout[8] + 7, layout[9] + layout[11] / 2 - 9, GameCanvas.largeDigitImage, 0xf, new int[] {cars[followIndex].place}, 0, Graphics.HCENTER);
		
		GameCanvas.drawDigits(g, layout[8] + layout[10] / 2, layout[9] + layout[11] / 2 - 6, GameCanvas.digitImage, 7, new int[] {11}, 0, Graphics.HCENTER);

		GameCanvas.drawNumberRow(g, layout[8] + layout[10] - 7, layout[9] + layout[11] / 2 - 6, new int[] {GameCanvas.racerCount}, 1, 1, 1);
		dashboard.selectSequence(2);
		dashboard.setPosition(layout[12] + layout[14] / 2, layout[13] + layout[15] / 2);
		dashboard.paint(g);

		// A finished car shows its recorded time and others the running elapsed count, both frames
		// converted through frameMillis.
		if(cars[followIndex].finished) {
            GameCanvas.drawNumberRow(g, layout[16] + layout[18] / 2, layout[17] + layout[19] / 2 - 6, GameCanvas.toTimeParts(GameCanvas.frameMillis * GameCanvas.raceTimes[followIndex], 2), 2, 0, 1);
		} else {
            GameCanvas.drawNumberRow(g, layout[16] + layout[18] / 2, layout[17] + layout[19] / 2 - 6, GameCanvas.toTimeParts(GameCanvas.frameMillis * elapsed, 2), 2, 0, 1);

		}
		
	
		dashboard.selectSequence(3);
		dashboard.setPosition(layout[20] + layout[22] / 2, layout[21] + layout[23] / 2);
		dashboard.paint(g);

        // Lap is shown 1-based against a total of 3 in raceMode 0 and 2 otherwise.
        GameCanvas.drawNumberRow(g, layout[24] + layout[26] / 2, layout[25] + layout[27] / 2 - 6, new int[] {cars[followIndex].lap + 1, GameCanvas.raceMode == 0 ? 3 : 2}, 1, 1, 1);
		// The held-action slot (layout[36..39]) shows animated sequence 5 when an action is held
		// and plain sequence 4 otherwise; the queued slot (layout[32..35]) always uses sequence 4
		// underneath its icon.
		if(cars[followIndex].action >= 0) {
			dashboard.selectSequence(5);
			dashboard.setPosition(layout[36] + layout[38] / 2, layout[37] + layout[39] / 2);
			dashboard.setFrame(GameCanvas.animTick % dashboard.getFrameCount());
			dashboard.paint(g);
		} else {
			dashboard.selectSequence(4);
			dashboard.setPosition(layout[36] + layout[38] / 2, layout[37] + layout[39] / 2);
			dashboard.paint(g);
		}
		dashboard.selectSequence(4);
		dashboard.setPosition(layout[32] + layout[34] / 2, layout[33] + layout[35] / 2);
		dashboard.paint(g);
		if(cars[followIndex].action >= 0) {
			itemIcons.selectSequence(cars[followIndex].action);
			itemIcons.setPosition(layout[36] + layout[38] / 2, layout[37] + layout[39] / 2);
			itemIcons.paint(g);
		}
		if(cars[followIndex].queuedAction >= 0) {
			itemIcons.selectSequence(cars[followIndex].queuedAction);
			itemIcons.setPosition(layout[32] + layout[34] / 2, layout[33] + layout[35] / 2);
			itemIcons.paint(g);
		}
		if(GameCanvas.replayActive == false && cars[GameCanvas.playerIndex].finished == false && GameData.isFinished == false) {
			if(cars[GameCanvas.playerIndex].action >= 0) {
				hintSprite.setPosition(layout[36] - 20, layout[37] + layout[39] / 2);
				hintSprite.selectSequence(1);
				hintSprite.setFrame(GameCanvas.animTick % hintSprite.getFrameCount());
				hintSprite.paint(g);
			}
		}
		// Sequence index is scaled from energy: with 11 sequences and half the maximum energy it
		// picks sequence 5.
		progressBar.selectSequence((progressBar.getSequenceCount() - 1) * cars[followIndex].energy / cars[followIndex].maxEnergy);
		progressBar.paint(g);
		// Energy is shown divided by 1250, and max speed and speed divided by 10.
		GameCanvas.drawNumberRow(g, layout[28] + layout[30] - 3, layout[29] + layout[31] - 12, new int[] {cars[followIndex].energy / 1250}, 3, 0, 1);
		GameCanvas.drawProgressBar(g, layout[40] + layout[42] / 2, layout[41] + layout[43] / 2, cars[followIndex].maxSpeed / 10, cars[followIndex].speed / 10);
		if(GameCanvas.replayActive == false && cars[GameCanvas.playerIndex].finished == false && GameData.isFinished == false) {
			if(cars[GameCanvas.playerIndex].speed >= cars[GameCanvas.playerIndex].maxSpeed) {
				hintSprite.setPosition(layout[40] + layout[42] / 2, layout[41] - 20);
				hintSprite.selectSequence(0);
				hintSprite.setFrame(GameCanvas.animTick % hintSprite.getFrameCount());
				hintSprite.paint(g);
			}
		}
        // Popups play only in phase 4, each dropped once advanceFrame(false) returns true; in
        // phase 5 the result sprite is drawn and advanced with true instead.
        if(GameCanvas.racePhase == 4) {
			if(messageTimer > 0) {
				GameCanvas.drawOutlinedText(g, message, layout[44] + layout[46] / 2, layout[45] + layout[47] / 2 - CHAR_HEIGHT / 2, 196732, 0xffffff);
			}
			if(popupSprite != null) {
				popupSprite.paint(g);
				if(GameCanvas.isSuspended() == false) {
					// The popup advances only when the game is not suspended. Notice and launchPopup
					// advance every frame.
					if(popupSprite.advanceFrame(false) == true) {
						popupSprite = null;
					}
				}
			}
			if(notice != null) {
				notice.paint(g);
				if(notice.advanceFrame(false) == true) {
					notice = null;
				}
			}
			if(launchPopup != null) {
				launchPopup.paint(g);
				if(launchPopup.advanceFrame(false) == true) {
					launchPopup = null;
				}
			}
		} else {
			if(GameCanvas.racePhase == 5 && resultSprite != null) {
				resultSprite.paint(g);
				resultSprite.advanceFrame(true);
			}
		}
	}
	/*
	 * 收集车辆和附近路段的精灵，按深度排序
	 */
	private void buildRenderList() {
        // Clears the renderer, gives it every car and the sprites of 18 segments around the
        // followed car, then depth-sorts them for render().
        camera.reset();
        for(int k = 0;k < cars.length;k++) {
			camera.submitSprite(cars[k]);
		}
        for(int k = -9;k < 9;k++) {
            // Indices run from 10 segments behind to 7 ahead, wrapped by pointCount: with segment
            // 2 and 50 points they are 42–49 then 0–9.
            Arch segment = segments[(cars[followIndex].segment + pointCount - 1 + k) % pointCount];
			Sprite[] segSprites = segment.sprites;
            if(segSprites != null) {
				for(int l = 0;l < segSprites.length;l++) {
					// Sprites with a non-zero state are not drawn; update() counts negative states
					// back to 0.
					if(segSprites[l].state != 0) {
						continue;
					}
					camera.submitSprite(segSprites[l]);
				}
			}
		}
		camera.sortByDepth();
	}
	
	/**
	 * Releases each sprite and car before dropping it, then clears the segments, camera, HUD
	 * players and scratch vectors; the static horizon images and layout stay set.
	 */
	public final void release() {
        for(int i = 0;i < segments.length;i++) {
			Arch seg;
			(seg = segments[i]).start = null;
			seg.end = null;
			if(seg.sprites != null) {
                for(int j = 0;j < seg.sprites.length;j++) {
					seg.sprites[j].release();
					seg.sprites[j] = null;
				}
				seg.sprites = null;
			}
			segments[i] = null;
		}
		segments = null;
		camera.release();
        camera = null;
        cameraPos = null;
        carPos = null;
        offsetPos = null;
        cameraTarget = null;
        for(int i = 0;i < cars.length;i++) {
            cars[i].release();
            cars[i] = null;
		}
        cars = null;
        message = null;
		minimapImage = null;
		trackPoint = null;
		dashboard = null;
		progressBar = null;
		itemIcons = null;
		popupSprite = null;
		resultSprite = null;
		launchPopup = null;
		notice = null;
		hintSprite = null;
	}
}
