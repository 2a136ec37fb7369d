/*
 * Runs the in-game shop screen. A first page lists four entries, each of which opens a detail page
 * for one item, and confirming on a detail page starts a paid purchase whose result grants that
 * item. tick drives every frame in a fixed order: update passes the pending key to handleKey,
 * enter does one-time setup through resetSelection, and processPurchase advances the purchase
 * state machine. The page, cursor and sub-index live in the shared gameCanvas.sounds object, which
 * drawShop reads and handleKey rewrites. showConfirm rebuilds the description dialog whenever the
 * page or cursor changes. Tables indexed by page (itemIds, submenuLinks, backTargets,
 * purchaseCodes, itemDescriptions) and tables indexed by item id (itemNames, priceTable) describe
 * the layout and the billing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import screen.GameMIDlet;

/**
 * 商店界面控制器，处理商店界面的状态流转、交互逻辑及购买流程控制。
 */
public final class ShopScreen extends screen.Scene {
	/** 购买类型码 */
	private String[] purchaseCodes = {"", "01", "00", "05", "02", "04", "03"};
	/** 商品名称 */
	private String[] itemNames = {"绝世神兵", "财源滚滚", "快速升级", "正版验证", "战斗胜利", "魔力水晶"};
	/** 当前页是否为第 6 页 */
	private boolean specialSelected;
	/** 购买是否成功 */
	private boolean purchaseSucceeded;
	/** 商品说明文本 */
	private String[] itemDescriptions = {
		"",
		"",
		"<1立即获得5个角色的绝世神兵各1把,只需支付信息费2元,是否发送?>",
		"",
		"<1所有队友全部升5级,满级50级,只需支付信息费2元,是否发送?>",
		"<1购买战斗胜利特殊技能,所有队友立刻复活,并战斗胜利，只需支付信息费2元,是否发送?>",
		"<1邂逅红颜知己,迎接起伏曲折的英雄宿命,阻止机械帝国的征服之路!立即开启所有剧情 。只需支付信息费4元,是否发送?>"
	};
	/** 页面里所有商品 */
	private byte[][] itemIds = {{1, 0, 5, 2}, {1}, {0}, {5}, {2}, {4}, {3}};
	/** 从哪个页面跳转到哪个页面 */
	private byte[][] submenuLinks = {{1, 1, 1, 1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}};
	/** 从哪个页面跳转回哪个页面 */
	private byte[][] backTargets = {{-1, -1, -1, -1}, {0}, {0}, {0}, {0}, {-1}, {-1}};
	/** 各页商品的纵向偏移 */
	private byte[][] offsetsY = {{-8, 27, 62, 97}, {-26}};
	/** 各商品的计费参数 */
	private byte[][] priceTable = {
		{2, 2, 0}, {2, 1, 0}, {2, 1, 0},
		{4, 1, 3}, {2, 1, 4}, {2, 1, 0}
	};
	/** 首页上选中的子菜单下标 */
	private byte savedIndex = 0;
	/** 保存外层状态 */
	private byte savedPage = 0;
	/** 保存外层状态 */
	private byte savedSub = 0;
	/** 保存外层状态 */
	private byte savedCursor = 0;

	/** 购买流程状态（-1=空闲 1、2=发送中 3=失败 4~14=成功后计时） */
	private byte purchaseState = -1;
	/** 购买类型，即 itemNames 的下标 */
	private byte purchaseType = 0;
	/** 提示状态（0=无 1=购买中 10=确认购买） */
	private byte purchasePending = 0;
	/** 金币奖励数量，每次购买递增 */
	private int goldAmount = 0;
	/** 魔力水晶奖励数量，每次购买递增 */
	private int crystalAmount = 0;

	/** 购买绝世神兵时加入背包的物品编号 */
	public static final byte[] bonusItemIds = {12, 19, 26, 33, 40};

	/** 主游戏画布引用，用于访问全局状态 */
	private screen.GameCanvas gameCanvas;
	/** 为 true 时返回键直接退出商店 */
	public boolean inShop = false;
	/** 提示弹窗对象 */
	private Context dialog;

	/**
	 * 构造函数
	 *
	 * @param gc 游戏画布实例
	 */
	public ShopScreen(screen.GameCanvas gc) {
		// Only the canvas is stored here. The dialog used by drawShop and requestPurchase is
		// created later by showConfirm, so resetSelection (reached through enter) must run before
		// either of them.
		gameCanvas = gc;
	}

	/**
	 * 渲染分发：仅处理商店界面绘制
	 *
	 * @param g Graphics 画笔
	 */
	public final void render(Graphics g) {
		// Drawing waits until enter has finished setup and set transitioning, so the dialog built
		// during setup exists before it is drawn.
		if (!gameCanvas.transitioning) {
			return;
		}
		switch (gameCanvas.stateId) {
			case 146:
				drawShop(g);
				break;
			default:
				break;
		}
	}

	/**
	 * 绘制商店界面
	 *
	 * @param g Graphics 画笔
	 */
	public final void drawShop(Graphics g) {
		int frameColor = 0;
		int pageIdx = 0;

		// Clears the whole 240x320 screen to black before the layers are drawn on top.
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		// The background frame differs between the first page (frame 79) and any detail page
		// (frame 80).
		if (gameCanvas.sounds.page == 0) {
			ImageDrawer.drawSpriteFrames(g, gameCanvas.sounds.images,
				screen.GameRenderer.spriteSheet,
				screen.GameRenderer.spriteOffsets,
				79, 120, 160, 0);
		} else {
			ImageDrawer.drawSpriteFrames(g, gameCanvas.sounds.images,
				screen.GameRenderer.spriteSheet,
				screen.GameRenderer.spriteOffsets,
				80, 120, 160, 0);
		}

		int itemCount = itemIds[gameCanvas.sounds.page].length;
		for (int vi = 0; vi < itemCount; vi++) {
			// Row 0 of offsetsY holds the four positions on the first page. Every detail page
			// shows one item and shares row 1, so that item sits at 80 - 26 = 54.
			if (gameCanvas.sounds.page == 0) {
				pageIdx = 0;
			} else {
				pageIdx = 1;
			}
			// The selected entry gets a highlight frame drawn 9 pixels below its text position;
			// every other entry is drawn in white.
			if (vi == gameCanvas.sounds.selectedIndex) {
				g.setColor(frameColor);
				ImageDrawer.drawSpriteFrames(g, gameCanvas.sounds.images,
					screen.GameRenderer.spriteSheet,
					screen.GameRenderer.spriteOffsets,
					35, 120, 80 + offsetsY[pageIdx][vi] + 9, 0);
			} else {
				g.setColor(16777215);
			}
			// Item id 0 is drawn in text style 6, while the rest use style 1.
			if (itemIds[gameCanvas.sounds.page][vi] == 0) {
				screen.GameRenderer.drawText(g,
					itemNames[itemIds[gameCanvas.sounds.page][vi]],
					120, 80 + offsetsY[pageIdx][vi], 17, 6, 0);
			} else {
				screen.GameRenderer.drawText(g,
					itemNames[itemIds[gameCanvas.sounds.page][vi]],
					120, 80 + offsetsY[pageIdx][vi], 17, 1, 0);
			}
		}

		dialog.drawScrolling(g, 0, 2);

		// Purchase messages appear only while purchasePending is 1 and purchaseState is not idle.
		// State 3 shows failure, states 4 to 14 show success, and item type 3 gets a two-line
		// message with a different frame.
		if (purchasePending == 1 && purchaseState >= 0) {

			System.out.println("  sendSms ======" + purchaseState);
			System.out.println("  smsType =====================+++++++++" + purchaseType);
			if (purchaseState == 1 || purchaseState == 2) {
				ImageDrawer.drawSpriteFrames(g, screen.GameRenderer.bigImages,
					screen.GameRenderer.statSizes,
					screen.GameRenderer.statFrames,
					screen.GameRenderer.bigOffsets[8][0], 120, 156,
					gameCanvas.sounds.animState[2]);
				g.setColor(frameColor);
				g.drawString("信息发送中...", 120, 146, 17);
			} else if (purchaseState == 3) {
				ImageDrawer.drawSpriteFrames(g, screen.GameRenderer.bigImages,
					screen.GameRenderer.statSizes,
					screen.GameRenderer.statFrames,
					screen.GameRenderer.bigOffsets[8][0], 120, 156,
					gameCanvas.sounds.animState[2]);
				g.setColor(frameColor);
				g.drawString("信息发送失败！", 120, 146, 17);
			} else if (purchaseState == 4) {
				ImageDrawer.drawSpriteFrames(g, screen.GameRenderer.bigImages,
					screen.GameRenderer.statSizes,
					screen.GameRenderer.statFrames,
					screen.GameRenderer.bigOffsets[8][0], 120, 156,
					gameCanvas.sounds.animState[2]);
				g.setColor(frameColor);
				g.drawString("购买成功", 120, 146, 17);
			} else if (purchaseState > 3 && purchaseState < 15) {
				if (purchaseType == 3) {
					ImageDrawer.drawSpriteFrames(g, screen.GameRenderer.bigImages,
						screen.GameRenderer.statSizes,
						screen.GameRenderer.statFrames,
						screen.GameRenderer.bigOffsets[10][0], 120, 156,
						gameCanvas.sounds.animState[2]);
					g.setColor(frameColor);
					g.drawString("购买成功,重新开始游戏", 120, 134, 17);
					g.drawString(",此功能不再要求付费", 120, 155, 17);
				} else if (purchaseType == 4) {
					ImageDrawer.drawSpriteFrames(g, screen.GameRenderer.bigImages,
						screen.GameRenderer.statSizes,
						screen.GameRenderer.statFrames,
						screen.GameRenderer.bigOffsets[8][0], 120, 156,
						gameCanvas.sounds.animState[2]);
					g.setColor(frameColor);
					g.drawString("购买成功", 120, 146, 17);
				} else {
					ImageDrawer.drawSpriteFrames(g, screen.GameRenderer.bigImages,
						screen.GameRenderer.statSizes,
						screen.GameRenderer.statFrames,
						screen.GameRenderer.bigOffsets[8][0], 120, 156,
						gameCanvas.sounds.animState[2]);
					g.setColor(frameColor);
					g.drawString("购买成功，自动保存", 120, 146, 17);
				}
			}
		} else if (purchasePending == 10) {
			ImageDrawer.drawSpriteFrames(g, screen.GameRenderer.bigImages,
				screen.GameRenderer.statSizes,
				screen.GameRenderer.statFrames,
				screen.GameRenderer.bigOffsets[8][0], 120, 156,
				gameCanvas.sounds.animState[2]);
			g.setColor(frameColor);
			g.drawString("确认购买吗?", 120, 146, 17);
		}

		ImageDrawer.drawSpriteFrames(g, gameCanvas.sounds.images,
			screen.GameRenderer.spriteSheet,
			screen.GameRenderer.spriteOffsets,
			82, 120, 310, 0);
		// counters[4] is shown at the bottom. Values below 10 are drawn at x 133 instead of x 128,
		// a shift of 5 pixels.
		if (gameCanvas.sounds.counters[4] < 10) {
			ImageDrawer.drawDigits(g, gameCanvas.sounds.images[1], 2,
				"" + gameCanvas.sounds.counters[4], 133, 304, 3);
		} else {
			ImageDrawer.drawDigits(g, gameCanvas.sounds.images[1], 2,
				"" + gameCanvas.sounds.counters[4], 128, 304, 3);
		}
	}

	/**
	 * 当前界面为本商店且尚未进入时，执行进入初始化并标记已进入
	 */
	public final void enter() {
		// Setup runs once per entry. The method returns when another screen is current or when
		// transitioning is already set.
		if (gameCanvas.currentScreen != this || gameCanvas.transitioning) {
			return;
		}
		switch (gameCanvas.stateId) {
		case 146:
			resetSelection();
			gameCanvas.transitioning = true;
			break;
		default:
			break;
		}
	}

	/**
	 * 进入商店时的初始化：必要时刷新数据，选中第一项并生成弹窗
	 */
	public final void resetSelection() {
		// When needsReload is 1 the shared data is flushed first. The cursor then starts on entry
		// 0, and showConfirm builds the dialog for the current page.
		if (gameCanvas.sounds.needsReload == 1) {
			gameCanvas.sounds.flush();
		}
		gameCanvas.sounds.selectedIndex = 0;
		showConfirm();
	}

	/**
	 * 处理当前按键输入
	 */
	public final void update() {
		if (!gameCanvas.transitioning) {
			return;
		}
		switch (gameCanvas.stateId) {
			case 146:
				handleKey(keyInput);
				break;
			default:
				break;
		}
		// The key is consumed here so the same press is not handled again on the next tick.
		keyInput = -100;
	}

	/**
	 * 处理商店界面的按键
	 *
	 * @param keyCode 按键码
	 */
	public final void handleKey(int keyCode) {
		int i1 = 0;

		// While an overlay is open, the first key after sceneDone is set only closes it and does
		// nothing else.
		if (gameCanvas.overlay.mode != -1 && gameCanvas.sounds.sceneDone) {
			gameCanvas.overlay.mode = -1;
			return;
		}
		// After a failed send, either clear or confirm returns the shop to idle.
		if (purchaseState == 3 && (screen.GameCanvas.isClearKey(keyCode) || screen.GameCanvas.isConfirmKey(keyCode))) {
			purchaseState = -1;
			purchasePending = 0;
			return;
		}
		if (purchasePending == 10 && screen.GameCanvas.isClearKey(keyCode)) {
			purchasePending = 0;
			keyInput = -100;
			return;
		}
		// While a purchase is running (any state other than -1), all remaining keys are ignored.
		if (purchaseState != -1) {
			return;
		}
		// Page 5 (item 4) skips the fire-key path. Clear unlocks mapScreen and moves to state 153;
		// confirm requests type 4 directly.
		if (gameCanvas.sounds.page == 5) {
			if (screen.GameCanvas.isClearKey(keyCode)) {
				gameCanvas.mapScreen.locked = false;
				gameCanvas.setState(153);
				gameCanvas.sounds.selectedIndex = 0;
				gameCanvas.sounds.pendingId = 0;
				keyInput = -100;
				return;
			}
			if (screen.GameCanvas.isConfirmKey(keyCode)) {
				requestPurchase((byte) 4);
				keyInput = -100;
				return;
			}
		}
		if (screen.GameCanvas.isLeftKey(keyCode) || screen.GameCanvas.isRightKey(keyCode)) {
			return;
		}
		// Up moves only on the first page. The post-decrement wraps the cursor: index 0 becomes -1
		// and is then set to 3.
		if (screen.GameCanvas.isUpKey(keyCode)) {
			if (gameCanvas.sounds.page == 0) {
				if (gameCanvas.sounds.selectedIndex-- == 0) {
					gameCanvas.sounds.selectedIndex = 3;
				}
				showConfirm();
			}
			return;
		}
		if (screen.GameCanvas.isDownKey(keyCode)) {
			// On the first page, index 3 is post-incremented to 4 and then wrapped to 0. On other
			// pages the short-circuit leaves the index unchanged, but showConfirm still runs.
			if (gameCanvas.sounds.page == 0 && gameCanvas.sounds.selectedIndex++ == 3) {
				gameCanvas.sounds.selectedIndex = 0;
			}
			showConfirm();
			return;
		}
		if (screen.GameCanvas.isFireKey(keyCode)) {
			// Only first-page entries link onward, and entry n opens page n + 1; for example,
			// entry 2 opens page 3 (item 5). savedIndex keeps n for the way back and for the level
			// check below.
			if (submenuLinks[gameCanvas.sounds.page][gameCanvas.sounds.selectedIndex] >= 0) {
				gameCanvas.sounds.page = (short) (gameCanvas.sounds.selectedIndex + 1);
				savedIndex = (byte) gameCanvas.sounds.selectedIndex;
				gameCanvas.sounds.selectedIndex = 0;
				gameCanvas.sounds.subIndex = 0;
				showConfirm();
				return;
			}
			// On a detail page, a purchase needs a key that counts as both fire and confirm.
			if (screen.GameCanvas.isConfirmKey(keyCode)) {
				// savedIndex 3 means page 4, the level-up item. The loop counts heroes from the
				// start whose level at index rank * 5 + col is at least 50, stopping at the first
				// lower one, so i1 equals the hero count only when every hero is capped.
				if (savedIndex == 3) {
					for (int i = 0; i < gameCanvas.gameScreen.heroes.length && gameCanvas.sounds.levels[(gameCanvas.gameScreen.heroes[i].rank * 5) + gameCanvas.gameScreen.heroes[i].col] >= 50; i++) {
						i1++;
					}
					if (i1 == gameCanvas.gameScreen.heroes.length) {
						gameCanvas.overlay = new Context(gameCanvas, (byte) 3, "<1  等级已到上限，不能购买 >");
						keyInput = -100;
						return;
					} else {
						requestPurchase(itemIds[gameCanvas.sounds.page][gameCanvas.sounds.selectedIndex]);
						return;
					}
				}
				// Page 2 (item 0) can be bought only once, tracked by balances[1], which its grant
				// sets to 1. It is also refused when itemLists[2] already holds more than 114
				// entries, before the five bonus items would be added.
				if (2 == gameCanvas.sounds.page && gameCanvas.sounds.balances[1] == 1) {
					gameCanvas.overlay = new Context(gameCanvas, (byte) 3, "<1  已经购买极品武器!  >");
					keyInput = -100;
					return;
				}
				if (2 == gameCanvas.sounds.page && gameCanvas.sounds.itemLists[2].size() > 114) {
					gameCanvas.overlay = new Context(gameCanvas, (byte) 3, "<1非常抱歉，背包已满！>");
					purchasePending = 0;
					keyInput = -100;
					return;
				}
				requestPurchase(itemIds[gameCanvas.sounds.page][gameCanvas.sounds.selectedIndex]);
				return;
			}
		} else if (screen.GameCanvas.isClearKey(keyCode)) {
			// From state 152, clear drops the shop sprite references, reloads assets and switches
			// to state 32 with page 2.
			if (gameCanvas.stateId == 152) {
				gameCanvas.sounds.images = null;
				screen.GameRenderer.spriteSheet = null;
				screen.GameRenderer.spriteOffsets = null;
				gameCanvas.sounds.clearAll();
				gameCanvas.sounds.reloadAssets();
				System.gc();
				gameCanvas.sounds.page = 2;
				purchasePending = 0;
				gameCanvas.stateId = 32;
				keyInput = -100;
				return;
			}
			// When inShop is set, clear leaves for returnState at once, restores the saved page
			// and cursor, and drops the shop sprite references.
			if (inShop) {
				gameCanvas.setState(gameCanvas.sounds.returnState());
				restoreState();
				gameCanvas.gameScreen.heroes[0].state = 0;
				gameCanvas.sounds.images = null;
				screen.GameRenderer.spriteSheet = null;
				screen.GameRenderer.spriteOffsets = null;
				inShop = false;
				return;
			} else if (backTargets[gameCanvas.sounds.page][gameCanvas.sounds.selectedIndex] != -1) {
				gameCanvas.sounds.page = backTargets[gameCanvas.sounds.page][gameCanvas.sounds.selectedIndex];
				gameCanvas.sounds.selectedIndex = savedIndex;
				showConfirm();
				return;
			} else {
				gameCanvas.setState(gameCanvas.sounds.returnState());
				restoreState();
				gameCanvas.gameScreen.heroes[0].state = 0;
				gameCanvas.sounds.images = null;
				screen.GameRenderer.spriteSheet = null;
				screen.GameRenderer.spriteOffsets = null;
				savedIndex = 0;
			}
		}
		return;
	}

	/**
	 * 状态机逻辑：仅处理商店界面相关的状态流转
	 */
	public final void tick() {
		// Input is handled first, then enter performs setup if needed, and the purchase step runs
		// afterwards. On the tick that enters the shop, setup and the purchase step therefore both
		// run.
		update();
		enter();
		if (gameCanvas.transitioning) {
			System.out.println("main.state:" + gameCanvas.stateId);
			switch (gameCanvas.stateId) {
				case 146:
					processPurchase();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 商店购买计时流程：驱动 purchaseState 递增和成功后的效果发放
	 */
	public final void processPurchase() {
		// State 1 bills the item on the current page: sel is the page and itemIds[sel][0] is its
		// item. For example, page 3 gives item 5 with code purchaseCodes[3] and amount
		// priceTable[5][0] = 2. Page 6 sets the special flag.
		if (purchaseState == 1) {
			int sel;
			Toggle sr;
			System.out.println("main.res.selectInstruct" + gameCanvas.sounds.page);
			sel = gameCanvas.sounds.page;
			specialSelected = (sel == 6);
			System.out.println("999999999999999999999999999999999999999999999999999999999999");
			sr = CardSessionManager.getInstance().requestCard(priceTable[itemIds[sel][0]][0], purchaseCodes[sel],
					specialSelected, itemNames[itemIds[sel][0]]);
			// The enabled flag of the result chooses success (4) or failure (3).
			purchaseSucceeded = sr.getEnabled();
			if (purchaseSucceeded) {
				purchaseState = 4;
			} else {
				purchaseState = 3;
			}
			System.out.println("main.res.selectInstruct" + gameCanvas.sounds.page);
			System.out.println("55555555555555555555555555555555555555555555555555555555555");
		} else if (purchaseState == 2) {
			// State 2 goes through SmsSender2 instead; the result maps to 4 (success) or 3
			// (failure).
			purchaseState = SmsSender2.getInstance(GameMIDlet.getInstance()).sendSms(0, purchaseType, 0)
				? (byte) 4 : (byte) 3;
		}
		// Success states count up by one per tick. A state set to 4 above is already 5 when this
		// tick ends, and the grant fires when the count reaches 14, nine ticks later.
		if (purchaseState > 3 && purchaseState < 15) {
			purchaseState = (byte) (purchaseState + 1);
		}
		// Each grant also adds to counters[4] the same amount as priceTable[type][0]: 4 for type 3
		// and 2 for every other type.
		if (purchaseState == 14) {
			int i;
			switch (purchaseType) {
				case 0:
					for (i = 0; i < bonusItemIds.length; i++) {
						ImageDrawer.addEntry(gameCanvas.sounds.itemLists[2], bonusItemIds[i]);
					}
					gameCanvas.sounds.balances[1] = 1;
					gameCanvas.sounds.counters[4] += 2;
					break;
				case 1:
					// Gold grows by 30000 per earlier purchase: the first purchase gives 50000 and
					// the second 80000. showConfirm uses the same formula, so the offer text
					// matches the grant.
					goldAmount = 50000 + 30000 * gameCanvas.sounds.counters[0];
					gameCanvas.sounds.balances[0] += goldAmount;
					gameCanvas.sounds.counters[0]++;
					gameCanvas.sounds.counters[4] += 2;
					break;
				case 2:
					// Each hero gains 5 levels, capped at 50, and both scores of the hero's rank
					// grow by the real gain. For example, level 47 becomes 50, a gain of 3. The
					// matching dirty flags are set to -1.
					for (i = 0; i < gameCanvas.gameScreen.heroes.length; i++) {
						int oldLevel = gameCanvas.sounds.levels[gameCanvas.gameScreen.heroes[i].rank * 5 + gameCanvas.gameScreen.heroes[i].col];
						gameCanvas.sounds.levels[gameCanvas.gameScreen.heroes[i].rank * 5 + gameCanvas.gameScreen.heroes[i].col] += 5;
						if (gameCanvas.sounds.levels[gameCanvas.gameScreen.heroes[i].rank * 5 + gameCanvas.gameScreen.heroes[i].col] >= 50) {
							gameCanvas.sounds.levels[gameCanvas.gameScreen.heroes[i].rank * 5 + gameCanvas.gameScreen.heroes[i].col] = 50;
						}
						gameCanvas.sounds.scores[gameCanvas.gameScreen.heroes[i].rank << 1] += gameCanvas.sounds.levels[gameCanvas.gameScreen.heroes[i].rank * 5 + gameCanvas.gameScreen.heroes[i].col] - oldLevel;
						gameCanvas.sounds.scores[(gameCanvas.gameScreen.heroes[i].rank << 1) + 1] += gameCanvas.sounds.levels[gameCanvas.gameScreen.heroes[i].rank * 5 + gameCanvas.gameScreen.heroes[i].col] - oldLevel;
						gameCanvas.sounds.dirtyFlags[gameCanvas.gameScreen.heroes[i].rank << 1] = -1;
						gameCanvas.sounds.dirtyFlags[(gameCanvas.gameScreen.heroes[i].rank << 1) + 1] = -1;
					}
					// Stats are rebuilt only after every level has been updated; the caps are
					// reset to -1 before computeStats reads the new levels.
					for (i = 0; i < gameCanvas.gameScreen.heroes.length; i++) {
						gameCanvas.gameScreen.heroes[i].hpCap = -1;
						gameCanvas.gameScreen.heroes[i].mpCap = -1;
						gameCanvas.sounds.refreshCell(gameCanvas.gameScreen.heroes[i].rank, gameCanvas.gameScreen.heroes[i].col);
						gameCanvas.gameScreen.heroes[i].computeStats(gameCanvas.sounds.levels, gameCanvas.gameScreen.heroes[i].rank, 1);
					}
					gameCanvas.sounds.refreshAll();
					gameCanvas.sounds.counters[4] += 2;
					break;
				case 3:
					// Sets bit 16384 in mapEvents[17], sets entry 14 of mapPositions[8] only if
					// that array exists, and sets counters[2] to 1.
					gameCanvas.gameScreen.mapEvents[17] |= 16384;
					if (gameCanvas.gameScreen.eventRunner.mapPositions[8] != null) {
						gameCanvas.gameScreen.eventRunner.mapPositions[8][14] = 24224;
					}
					gameCanvas.sounds.counters[2] = 1;
					// The unlock is also kept in settings record 2, which New Game does not reset.
					screen.SaveData settings = new screen.SaveData();
					settings.accessSettings(2, new byte[] {1}, 2);
					settings.accessSettings(0, null, 4);
					// Type 3 leaves the shop at once, restoring the saved page and cursor.
					gameCanvas.gameScreen.heroes[0].state = 0;
					purchaseState = -1;
					purchasePending = 0;
					gameCanvas.setState(gameCanvas.sounds.returnState());
					restoreState();
					gameCanvas.sounds.images = null;
					screen.GameRenderer.spriteSheet = null;
					screen.GameRenderer.spriteOffsets = null;
					gameCanvas.sounds.counters[4] += 4;
					break;
				case 4:
					// Type 4 resets the map screen, moves to state 25 and reloads assets, and it
					// is the only type that skips the redraw below.
					gameCanvas.mapScreen.reset();
					gameCanvas.setState(25);
					gameCanvas.sounds.pendingId = 0;
					gameCanvas.transitioning = true;
					gameCanvas.sounds.images = null;
					screen.GameRenderer.spriteSheet = null;
					screen.GameRenderer.spriteOffsets = null;
					gameCanvas.sounds.clearAll();
					gameCanvas.sounds.reloadAssets();
					System.gc();
					purchaseState = -1;
					purchasePending = 0;
					gameCanvas.sounds.counters[4] += 2;
					break;
				case 5:
					// Crystals grow by 100 per earlier purchase (500 first, then 600) and are
					// passed with 5 to accumulateValue on itemLists[1]. The amount reuses
					// goldAmount.
					goldAmount = 500 + 100 * gameCanvas.sounds.counters[1];
					ImageDrawer.accumulateValue(gameCanvas.sounds.itemLists[1], 5, goldAmount);
					gameCanvas.sounds.counters[1]++;
					gameCanvas.sounds.counters[4] += 2;
					break;
				default:
					break;
			}
			// Every grant ends idle. Types 1 and 5 rebuild the dialog so it shows the next, higher
			// amount.
			purchaseState = -1;
			purchasePending = 0;
			if (purchaseType != 4) {
				gameCanvas.gameScreen.redraw();
			}
			if (purchaseType == 1 || purchaseType == 5) {
				showConfirm();
				return;
			}
		}
	}

	/**
	 * 保存当前状态
	 */
	public final void saveState() {
		// Each value is narrowed to byte, so a value outside -128..127 would wrap when stored.
		savedPage = (byte) gameCanvas.sounds.page;
		savedSub = (byte) gameCanvas.sounds.subIndex;
		savedCursor = (byte) gameCanvas.sounds.selectedIndex;
	}

	/**
	 * 恢复保存的状态
	 */
	private void restoreState() {
		gameCanvas.sounds.page = savedPage;
		gameCanvas.sounds.subIndex = savedSub;
		gameCanvas.sounds.selectedIndex = savedCursor;
	}

	/**
	 * 触发购买请求
	 *
	 * @param type 购买类型
	 */
	private void requestPurchase(byte type) {
		// The request is ignored until dialog.redrawn is true. showConfirm sets it true only on
		// page 0 and false on every other page.
		if (!dialog.redrawn) {
			return;
		}
		// State 1 makes the next processPurchase call send the bill, and type selects which grant
		// applies when the count reaches 14.
		purchasePending = 1;
		purchaseState = 1;
		purchaseType = type;
	}

	/**
	 * 根据当前页生成商品说明弹窗
	 */
	public final void showConfirm() {
		// Pages 1 and 3 build their text from the purchase count; for example, counters[0] = 2
		// gives 110000 gold. Other pages take itemDescriptions[page], which is empty for page 0.
		if (1 == gameCanvas.sounds.page) {
			goldAmount = 50000 + 30000 * gameCanvas.sounds.counters[0];
			dialog = new Context(gameCanvas, "<1立即获得" + goldAmount + "金币,再次购买增加30000金币，以此类推，只需支付信息费2元,是否发送?>", 36, 104, 190, 5);
		} else if (3 == gameCanvas.sounds.page) {
			crystalAmount = 500 + 100 * gameCanvas.sounds.counters[1];
			dialog = new Context(gameCanvas, "<1立即获得" + crystalAmount + "个魔力水晶,再次购买增加100个魔力水晶，以此类推，只需支付信息费2元,是否发送?>", 36, 104, 190, 5);
		} else {
			dialog = new Context(gameCanvas, itemDescriptions[gameCanvas.sounds.page], 36, 104, 190, 5);
		}
		dialog.revealAllLines(5);
		if (gameCanvas.sounds.page == 0) {
			dialog.redrawn = true;
		} else {
			dialog.redrawn = false;
		}
	}
}
