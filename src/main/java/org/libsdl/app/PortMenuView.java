/*
 * Shows the port's full-screen settings menu over the game and keeps one live instance in
 * sInstance, which static helpers use from other classes. Each setting is an Item, read and
 * written by get and set in one of three places: the SharedPreferences file "fear_port", one bit
 * of the shared int "mask" for button switches, or EchoPatch.ini for ini-backed items. Each
 * non-ini change made through set then runs apply, which configures GyroLook and
 * TouchGamepadOverlay and rewrites port_settings.txt. The constructor runs one-time migrations,
 * keyed by version ints, before its first apply and then replays values the game queued through
 * setFromGame. onDraw lays out the rectangles that onTouchEvent hit-tests, so touches act on the
 * last drawn frame. Settings that only apply at start are compared with the values the game
 * started with, and a restart question appears when they differ.
 */
package org.libsdl.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.SystemClock;
import android.system.Os;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.drarivo.lift.DriverManager;
import com.drarivo.lift.DxvkManager;
import com.drarivo.lift.GameDir;
import com.drarivo.lift.GraphicsRecovery;
import com.drarivo.lift.RestartActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// The port's own settings menu. Settings live in SharedPreferences and are
// mirrored into overlay/port_settings.txt for the game; ini-backed items live
// in overlay/EchoPatch.ini.
public class PortMenuView extends View {
    /**
     * Palette as ARGB ints with alpha in the top byte: ACCENT marks active text, frames and the
     * yes button, DIM marks inactive choices and outlines, LINE marks the content border and
     * disabled scroll arrows.
     */
    private static final int ACCENT = 0xFFA8E0D4;
    private static final int BACK = 0xEE050A0A;
    private static final int DIM = 0xFF5E8C84;
    private static final int LINE = 0xFF2E5650;
    private static final int TEXT = 0xFFDDEEEA;

    // QR code rows: '1' is a dark cell
    static final String[] QR = { "111111100100001110000111101111111", "100000101101111000010010101000001", "101110100111011111101001001011101", "101110101101000100100010101011101", "101110100010100010110111001011101", "100000101010011111001011101000001", "111111101010101010101010101111111", "000000000000110010111001100000000", "111110111110101110100110010101010", "000100001100000010011110001101100", "000011100101111001110000110111010", "100001000111010001101001001000111", "000001101101000101000010100100110", "111010010110100010101111010001100", "010011110110010110010011110011010", "101101001110101010101111001000111", "001101101000110101000000011111010", "110111011100001110011100101010100", "010110111001110110000011110111001", "110110011111001010111001001100001", "110110100001010100000110101010010", "111000001100100010011110011000101", "100110101110010001000001100010000", "100100001000101010101001001001000", "101100110010110101100010111111010", "000000001110001100100110100010100", "111111101101110000010011101010010", "100000100011001110111111100011001", "101110101011111111000001111111001", "101110101110101010100100011011110", "101110101000110100001111110001000", "100000101000101110001011010011111", "111111101010011111101011001001010" };
    // Donation page, opened in the browser
    static final String DONATE_URL = "https://yoomoney.ru/to/4100000000000000";

    static final boolean IN_GAME_MENU = true;
    /**
     * Hit rectangles that onDraw fills and onTouchEvent tests, so they always hold the geometry of
     * the last drawn frame.
     */
    private final RectF openRect = new RectF(), backRect = new RectF(), donateRect = new RectF();
    /**
     * While true, the donate question is drawn over the menu, and the next press in the open menu
     * only answers it.
     */
    private boolean confirmDonate;
    private final SharedPreferences prefs;
    /**
     * Whether the full menu is visible; refresh clears it when gameplay is running.
     */
    private boolean open;
    /**
     * tab indexes TABS (0 to 3 are item lists, 4 is language, 5 is about); scroll is the list
     * index of the first visible row; hover is the list index of the last pressed row, -1 for
     * none, and picks the hint drawn under the list.
     */
    private int tab, scroll, hover = -1;
    /**
     * drawItems fills all three lists together, one entry per visible row, so entry i in each
     * belongs to list item scroll + i.
     */
    private final List<RectF> minusRects = new ArrayList<>(), plusRects = new ArrayList<>(), rowRects = new ArrayList<>();
    private final RectF upRect = new RectF(), downRect = new RectF();
    /**
     * Content frame computed in onDraw; drawItems, drawLanguage and drawAbout place everything
     * relative to it.
     */
    private final RectF rect = new RectF();
    /**
     * One Paint is shared by every draw method, and each method sets its own style, colour and
     * size before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * One menu setting held as a float: a toggle is 0 or 1, a choice is a label index, and a
     * number is kept by set inside min..max on multiples of step. A bit of 0 or more stores the
     * value as that bit of the "mask" int instead of under its own key.
     */
    static class Item {
        final String key, en, ru, hintEn, hintRu;
        final float min, max, step, def;
        final boolean toggle;
        final int bit;

        Item(String key, String en, String ru, String hintEn, String hintRu, float min, float max, float step,
                float def, boolean toggle, int bit) {
            this.key = key;
            this.en = en;
            this.ru = ru;
            this.hintEn = hintEn;
            this.hintRu = hintRu;
            this.min = min;
            this.max = max;
            this.step = step;
            this.def = def;
            this.toggle = toggle;
            this.bit = bit;
        }

        boolean ini;  // value lives in EchoPatch.ini
        String[] lblEn, lblRu;  // label per position (null = plain number)
    }

    /**
     * A choice is a number item over the label indices with step 1, so four labels give min 0 and
     * max 3. portText indexes both label arrays with an index bounded by the English array, so the
     * Russian array needs at least as many entries.
     */
    private static Item choice(String key, String en, String ru, String hEn, String hRu,
            String[] labelsEn, String[] labelsRu, int def) {
        Item i = num(key, en, ru, hEn, hRu, 0, labelsEn.length - 1, 1, def);
        i.lblEn = labelsEn;
        i.lblRu = labelsRu;
        return i;
    }

    // Marks an item whose value lives in EchoPatch.ini
    private static Item markIniBacked(Item it) {
        it.ini = true;
        return it;
    }

    // EchoPatch settings file
    private static final String INI_PATH = GameDir.path() + "/overlay/EchoPatch.ini";

    /**
     * Parses the ini into section to key to value maps, all kept in file order so iniSet writes
     * them back in the same order. Lines before any header go into an unnamed section, a repeated
     * key keeps its last value, and a section is only created once a key line appears in it.
     * Comments and blank lines are not kept, so a rewrite by iniSet drops them.
     */
    private static java.util.LinkedHashMap<String, java.util.LinkedHashMap<String, String>> iniLoad() {
        java.util.LinkedHashMap<String, java.util.LinkedHashMap<String, String>> sections =
                new java.util.LinkedHashMap<>();
        try (BufferedReader r = new BufferedReader(new FileReader(INI_PATH))) {
            String section = "", line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // A line framed by brackets switches the current section, and its inner text is
                // taken as is.
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1);
                    continue;
                }
                int eq = line.indexOf('=');
                // eq <= 0 drops blank lines, lines with no '=' and lines that start with '=';
                // comment lines are dropped even when they hold an '='.
                if (eq <= 0 || line.startsWith(";") || line.startsWith("#")) continue;
                if (!sections.containsKey(section)) sections.put(section, new java.util.LinkedHashMap<>());
                // Key and value are both trimmed, so "a = 1" and "a=1" give the same entry.
                sections.get(section).put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (Exception e) {
            // no file: the game's own defaults apply
        }
        // The map is empty when the file is missing, and holds whatever was parsed before a read
        // error.
        return sections;
    }

    /**
     * Read-modify-write: reloads the whole file, replaces one key and writes every section back.
     * key is "Section.name" split at the first dot, and it has to contain a dot because substring
     * is called with that index. Whole steps write the rounded integer, so 2.0 becomes "2".
     * Smaller steps write one decimal in US locale, so 0.4 becomes "0.4" with a dot on any device
     * locale.
     */
    private static void iniSet(String key, float value, float step) {
        int dot = key.indexOf('.');
        java.util.LinkedHashMap<String, java.util.LinkedHashMap<String, String>> sections = iniLoad();
        String name = key.substring(0, dot);
        if (!sections.containsKey(name)) sections.put(name, new java.util.LinkedHashMap<>());
        sections.get(name).put(key.substring(dot + 1), step >= 1 ? String.valueOf(Math.round(value))
                : String.format(Locale.US, "%.1f", value));
        try {
            // Creates overlay first so the first write succeeds on an install that has no such
            // folder yet.
            new File(GameDir.path() + "/overlay").mkdirs();
            StringBuilder sb = new StringBuilder();
            for (java.util.Map.Entry<String, java.util.LinkedHashMap<String, String>> s : sections.entrySet()) {
                sb.append('[').append(s.getKey()).append("]").append('\n');
                for (java.util.Map.Entry<String, String> v : s.getValue().entrySet())
                    sb.append(v.getKey()).append('=').append(v.getValue()).append('\n');
            }
            // Any failure is ignored, and the next get reads back whatever the file then holds.
            FileWriter w = new FileWriter(INI_PATH);
            w.write(sb.toString());
            w.close();
        } catch (Exception e) {
        }
    }

    /**
     * A toggle is a 0..1 item with step 1 stored under its own key (bit -1).
     */
    private static Item switchItem(String key, String en, String ru, String hEn, String hRu, boolean def) {
        return new Item(key, en, ru, hEn, hRu, 0, 1, 1, def ? 1 : 0, true, -1);
    }

    private static Item num(String key, String en, String ru, String hEn, String hRu, float min, float max, float step, float def) {
        return new Item(key, en, ru, hEn, hRu, min, max, step, def, false, -1);
    }

    /**
     * Button visibility switch stored as bit 'bit' of the mask. Its key "btn" + bit only names its
     * port_settings.txt line and its seed entry. def is that bit of 0x00CFFEFF: bit 0 gives 1 and
     * bit 8 gives 0. get reads the stored mask, whose fallback is 0x03CFFEFF, so def only comes
     * back from portGet while no view exists.
     */
    private static Item btn(int bit, String en, String ru) {
        return new Item("btn" + bit, en, ru, "Show or hide this button on the touch screen.",
                "Показать или скрыть эту кнопку на сенсорном экране.",
                0, 1, 1, (0x00CFFEFF >> bit) & 1, true, bit);
    }

    /**
     * Fixed factor handed out by uiScaleFactor; the menu's own drawing scales by height / 1080
     * instead.
     */
    static final float UI_SCALE = 0.675f;

    /**
     * Touch tab rows in display order; their position here is also the row order on screen and the
     * scroll order.
     */
    static final Item[] TOUCH = {
        num("swipe", "Touch sensitivity", "Чувствительность тача", "How fast the view turns when you swipe the screen.",
                "Насколько быстро поворачивается взгляд при свайпе по экрану.", 0.08f, 8, 0.08f, 6.4f),
        num("padLook", "Right stick sensitivity", "Чувствительность правого стика", "How fast the view turns with the right stick of the gamepad.",
                "Насколько быстро поворачивается взгляд правым стиком геймпада.", 400, 4000, 100, 2600),
        num("padDead", "Right stick dead zone", "Мёртвая зона правого стика", "How far the right stick must move before the view turns (removes drift).",
                "Насколько нужно отклонить правый стик, чтобы взгляд пошёл (убирает дрейф).", 0, 0.40f, 0.02f, 0.12f),
        num("dead", "On-screen stick dead zone", "Мёртвая зона экранного стика", "Ignore small movements of the on-screen stick.",
                "Игнорировать небольшие отклонения экранного стика.", 0, 0.50f, 0.02f, 0.08f),
        num("scale", "Button size", "Размер кнопок", "Size of the on-screen buttons.",
                "Размер экранных кнопок.", 0.5f, 2, 0.1f, 1),
        num("opacity", "Button opacity", "Прозрачность кнопок", "Opacity of the on-screen buttons.",
                "Прозрачность экранных кнопок.", 0.1f, 1, 0.05f, 1),
        switchItem("invert", "Invert look (Y axis)", "Инверсия взгляда (ось Y)",
                "Invert the vertical look axis for the gamepad and the swipe.",
                "Инвертировать вертикальную ось взгляда для геймпада и свайпа.", false),
        switchItem("vibration", "Vibration", "Вибрация", "Vibration when an on-screen button is pressed.",
                "Вибрация при нажатии экранных кнопок.", true),
        switchItem("cheatBtn", "Cheat button", "Кнопка читов",
                "The CHEAT button next to PAD in the game: god mode, invisible to enemies, infinite ammo, all weapons, full blood, money and XP.",
                "Кнопка ЧИТЫ рядом с ПАД в игре: бессмертие, невидимость для врагов, бесконечные патроны, всё оружие, кровь на максимум, деньги и опыт.", false),
        choice("permMode", "Top row and digits", "Верхний ряд и цифры",
                "Which always-on buttons stay on the screen in the game: the top row (view, keyboard, quick save, quick load, exit) and the hotkey digits.",
                "Какие постоянные кнопки остаются на экране в игре: верхний ряд (вид, клавиатура, быстрое сохранение, быстрая загрузка, выход) и цифры горячих клавиш.",
                new String[] { "Off", "Digits + top row", "Top row", "Digits" },
                new String[] { "Выкл", "Цифры + верхний ряд", "Верхний ряд", "Цифры" }, 1),
        switchItem("spy", "Game-style buttons", "Кнопки в стиле игры",
                "On: buttons in the style of the game, off: classic circles.",
                "Вкл: кнопки в стиле игры, выкл: классические круги.", true),
    };
    /**
     * Action names indexed by a binding value, with 0 as unassigned. EN and RU must keep the same
     * length and order, because portText takes both labels with one index.
     */
    static final String[] PAD_ACTION_EN = { "Unassigned", "Jump", "Crouch", "Reload", "Use", "Character", "Menu", "Walk", "Feed", "Previous weapon", "Next weapon", "Aim / block", "Holster", "Journal", "Hotkeys", "Attack", "Discipline", "Change view", "Inventory", "Disciplines off", "Quick save", "Quick load", "Quick menu", "Next discipline", "Walk / aim", "Screen keyboard", "Hack terminal", "Move forward", "Move backward", "Strafe left", "Strafe right", "Turn left", "Turn right", "Swim up", "Swim down", "Toggle walk/run", "Auto move", "Strafe modifier", "Last weapon", "Drop item", "Switch HUD side", "Melee weapons", "Ranged weapons", "Throwing weapons", "Armor and clothes", "Discipline selection", "Screenshot", "Dialogue history", "Scroll dialogue down", "Scroll dialogue up", "Skip cutscene", "Damage weapon", "Look up", "Look down", "Look behind", "Camera zoom in", "Camera zoom out", "Rotate camera left", "Rotate camera right", "Reset camera", "Pause", "Quit game", "Hotkey 1", "Hotkey 2", "Hotkey 3", "Hotkey 4", "Hotkey 5", "Hotkey 6", "Hotkey 7", "Hotkey 8", "Hotkey 9", "Hotkey 10", "Grab object" };
    /**
     * GAMEPAD, below, is never returned by itemsOf, so it has no tab. Its values are still set by
     * the game through setFromGame, written to port_settings.txt by apply and seeded from that
     * file, and each default is an action index: 22 on Back is Quick menu, 16 on L3 is Discipline.
     */
    static final String[] PAD_ACTION_RU = { "Не назначено", "Прыжок", "Присесть", "Перезарядка", "Использовать", "Персонаж", "Меню", "Ходьба", "Кормиться", "Пред. оружие", "След. оружие", "Прицел / блок", "Убрать оружие", "Журнал", "Горячие клавиши", "Атака", "Дисциплина", "Сменить вид", "Инвентарь", "Откл. дисциплины", "Быстр. сохранение", "Быстр. загрузка", "Быстрое меню", "След. дисциплина", "Ходьба / прицел", "Экранная клавиатура", "Взлом терминала", "Вперед", "Назад", "Налево (стрейф)", "Направо (стрейф)", "Поворот налево", "Поворот направо", "Плыть вверх", "Плыть вниз", "Идти/бежать", "Авто-передвижение", "Режим стрейфа", "Последнее оружие", "Выкинуть оружие", "Сменить режим выбора", "Холодное оружие", "Огнестрельное оружие", "Метательное оружие", "Одежда и броня", "Доступные дисциплины", "Сделать скриншот", "Просмотреть историю диалога", "Прокрутка истории диалога вниз", "Прокрутка истории диалога вверх", "Пропустить видеоролик", "Кровавый плевок", "Посмотреть вверх", "Посмотреть вниз", "Посмотреть назад", "Приблизить камеру", "Отдалить камеру", "Вращать камеру влево", "Вращать камеру вправо", "Восстановить камеру", "Пауза", "Покинуть игру", "Горячая клавиша 1", "Горячая клавиша 2", "Горячая клавиша 3", "Горячая клавиша 4", "Горячая клавиша 5", "Горячая клавиша 6", "Горячая клавиша 7", "Горячая клавиша 8", "Горячая клавиша 9", "Горячая клавиша 10", "Взять предмет" };
    // Physical gamepad buttons; the default is an index into PAD_ACTION_EN / PAD_ACTION_RU
    static final Item[] GAMEPAD = {
        choice("padBind0", "A", "A", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 1),
        choice("padBind1", "B", "B", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 2),
        choice("padBind2", "X", "X", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 3),
        choice("padBind3", "Y", "Y", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 4),
        choice("padBind4", "Back", "Back", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 22),
        choice("padBind6", "Start", "Start", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 6),
        choice("padBind7", "L3", "L3", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 16),
        choice("padBind8", "R3", "R3", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 8),
        choice("padBind9", "LB", "LB", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 23),
        choice("padBind10", "RB", "RB", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 10),
        choice("padBind11", "D-pad up", "D-pad up", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 11),
        choice("padBind12", "D-pad down", "D-pad down", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 12),
        choice("padBind13", "D-pad left", "D-pad left", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 13),
        choice("padBind14", "D-pad right", "D-pad right", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 14),
        choice("padBind15", "LT", "LT", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 11),
        choice("padBind16", "RT", "RT", "Action of this physical gamepad button. Touch buttons retain their actions.", "Gamepad binding. Touch buttons retain their actions.", PAD_ACTION_EN, PAD_ACTION_RU, 15),
    };

    /**
     * Entries are in display order, not bit order. Each entry's bit chooses which mask bit it
     * toggles, and the whole mask goes unchanged to TouchGamepadOverlay.setConfig, so each bit
     * should appear once.
     */
    static final Item[] BUTTONS = {
        btn(0, "Button: Jump", "Кнопка: Прыжок"), btn(1, "Button: Crouch", "Кнопка: Присесть"),
        btn(2, "Button: Use", "Кнопка: Использовать"), btn(3, "Button: Reload", "Кнопка: Перезарядка"),
        btn(4, "Button: Previous weapon", "Кнопка: Предыдущее оружие"), btn(6, "Button: Next weapon", "Кнопка: Следующее оружие"),
        btn(7, "Button: Attack", "Кнопка: Атака"), btn(5, "Button: Aim / block", "Кнопка: Прицел / блок"),
        btn(17, "Button: Walk", "Кнопка: Шаг"),
        btn(11, "Button: Exit", "Кнопка: Выход"), btn(12, "Button: Quick save", "Кнопка: Быстрое сохранение"),
        btn(13, "Button: Quick load", "Кнопка: Быстрая загрузка"), btn(19, "Button: Hotkeys 1-9", "Кнопка: Горячие клавиши 1–6"),
    };

    /**
     * Indices map to real values elsewhere: fpsLimit 0..3 becomes 30/40/50/60 in apply, and
     * renderRes 0..4 goes through renderHeight, where 4 (Native) is height 0. A change to
     * renderRes, gfxApi or vkDriver makes restartNeeded true until the game starts with it.
     */
    static final Item[] GRAPHICS = {
        choice("fpsLimit", "Frame limit", "Ограничение кадров",
                "Frames go out at an even pace: a flat frame line, smooth motion. No more than 60. If 60 is not reached, take 50, 40 or 30.",
                "Кадры выходят ровно: линия кадра без скачков, плавное движение. Выше 60 нельзя. Если 60 не набирается, возьмите 50, 40 или 30.",
                new String[] { "30", "40", "50", "60" }, new String[] { "30", "40", "50", "60" }, 3),
        choice("monitor", "Monitoring", "Мониторинг",
                "Frames per second in the corner during the game and / or the line of the frame times: spikes in the line are stutters. Works at once.",
                "Кадры в секунду в углу экрана во время игры и / или линия времени кадров: пики на линии - это подтормаживания. Действует сразу.",
                new String[] { "Off", "FPS", "FPS + line", "Line" },
                new String[] { "Выкл.", "FPS", "FPS + линия", "Линия" }, 1),
        choice("renderRes", "Render resolution", "Разрешение рендера",
                "The game draws at this height and the screen stretches it: lower is faster, the picture softer. Native is the screen's own resolution. The game restarts to apply it: it asks for that.",
                "Игра рисует в этой высоте, экран растягивает картинку: ниже - быстрее, картинка мягче. Родное - разрешение самого экрана. Для применения игра перезапускается: она сама спросит.",
                new String[] { "480p", "720p", "900p", "1080p", "Native" },
                new String[] { "480p", "720p", "900p", "1080p", "Натив" }, 4),
        choice("gfxApi", "Renderer", "Рендер",
                "Vulkan is the faster one where the phone supports it, OpenGL ES is for phones without Vulkan. The first start picks it for the phone. The game restarts to apply it.",
                "Vulkan быстрее там, где телефон его поддерживает, OpenGL ES - для телефонов без Vulkan. При первом запуске игра сама выбирает по телефону. Для применения игра перезапускается.",
                new String[] { "Vulkan", "OpenGL ES" }, new String[] { "Vulkan", "OpenGL ES" }, 0),
        choice("vkDriver", "Vulkan driver", "Драйвер Vulkan",
                "Auto selects the APK driver for the GPU. Turnip allows importing an ARM64 driver ZIP. Restart required.",
                "Авто выбирает драйвер из APK для видеочипа. Turnip позволяет загрузить свой ZIP ARM64. Нужен перезапуск.",
                new String[] { "Auto", "System", "Turnip" }, new String[] { "Авто", "Системный", "Turnip" }, 0),
    };

    // Gyroscope tab
    static final Item[] AIM = {
        switchItem("aimLevel", "Auto aim", "Автонаводка", "Helps to aim at enemies. The gyroscope switches it off.",
                "Помогает наводиться на врагов. Гироскоп её выключает.", true),
        switchItem("gyro", "Gyroscope", "Гироскоп", "Turn the phone to look around. The aim button cycles: off, auto aim, gyroscope.",
                "Поворачивайте телефон, чтобы смотреть по сторонам. Кнопка наводки переключает: выкл, автонаводку, гироскоп.", false),
        num("gyroSens", "Gyroscope sensitivity", "Чувствительность гироскопа",
                "How far the view turns for a turn of the phone (percent).", "Насколько поворачивается взгляд при повороте телефона (проценты).", 10, 400, 10, 50),
        switchItem("gyroFlipX", "Gyroscope: flip left-right", "Гироскоп: инверсия влево-вправо",
                "Swaps the direction of the turn left and right.", "Меняет направление поворота влево и вправо.", false),
        switchItem("gyroFlipY", "Gyroscope: flip up-down", "Гироскоп: инверсия вверх-вниз",
                "Swaps the direction of looking up and down.", "Меняет направление взгляда вверх и вниз.", false),
        num("gyroDead", "Gyroscope dead zone", "Мёртвая зона гироскопа",
                "Slow turns below this are ignored: the view stays still in the hands (0 = none).",
                "Медленные повороты ниже этого значения игнорируются: взгляд не дрожит в руках (0 = нет).", 0, 100, 5, 20),
    };

    /**
     * Empty list that itemsOf returns for tabs 4 and 5; those tabs draw their own content instead
     * of rows.
     */
    private static final Item[] ECHO = new Item[0];

    /**
     * Tab titles as {English, Russian}; a tab's index is its position here, and the last entry is
     * the About tab that showAbout opens.
     */
    private static final String[][] TABS = { { "Touch controls", "Сенсорное управление" }, { "On-screen buttons", "Экранные кнопки" },
            { "Graphics", "Графика" }, { "Gyroscope", "Гироскоп" }, { "Language", "Язык" }, { "About the port", "О порте" } };

    /**
     * Any index above 3 gives the empty list, so row code on those tabs finds nothing to draw or
     * hit.
     */
    private static Item[] itemsOf(int tabIndex) {
        return tabIndex == 0 ? TOUCH : tabIndex == 1 ? BUTTONS : tabIndex == 2 ? GRAPHICS : tabIndex == 3 ? AIM : ECHO;
    }

    /**
     * The most recently constructed menu. Static helpers act through it, and while it is null they
     * do nothing or return item defaults.
     */
    static PortMenuView sInstance;

    static float uiScaleFactor() {
        return UI_SCALE;
    }

    /**
     * The language flag lives on TouchGamepadOverlay, so the overlay and this menu always switch
     * together.
     */
    private static boolean isRussian() { return TouchGamepadOverlay.sRu; }

    private static String translate(String en, String ru) { return isRussian() ? ru : en; }

    /**
     * The order of the checks matters: swipe first, then labelled choices, then toggles, then
     * plain numbers. A label index is rounded and clamped, so a stored 2.6 on a four-label item
     * shows label 3, and out-of-range values show the end labels.
     */
    static String portText(Item item, float value) {
        // Shows swipe as a percentage: 0.08 gives 1%, the default 6.4 gives 80% and the maximum 8
        // gives 100%.
        if (item.key.equals("swipe")) return Math.round(value * 12.5f) + "%";
        if (item.lblEn != null) {
            int index = Math.max(0, Math.min(item.lblEn.length - 1, Math.round(value)));
            return translate(item.lblEn[index], item.lblRu[index]);
        }
        // A toggle reads as on above 0.5, so any stored value from 0.51 up counts as on.
        if (item.toggle) return translate(value > 0.5f ? "On" : "Off", value > 0.5f ? "Вкл." : "Выкл.");
        // Steps of 0.05 and under show two decimals (0.12, 0.55). Whole steps show the truncated integer.
        return item.step >= 1 ? String.valueOf((int) value) : String.format(Locale.US, item.step <= 0.05f ? "%.2f" : "%.1f", value);
    }

    /**
     * Before a view exists the item's default is returned, without reading preferences or files.
     */
    static float portGet(Item item) {
        PortMenuView inst = sInstance;
        return inst == null ? item.def : inst.get(item);
    }

    /**
     * Dropped silently while no view exists; only setFromGame queues values for a view that comes
     * later.
     */
    static void portSet(Item item, float value) {
        PortMenuView inst = sInstance;
        if (inst != null) inst.set(item, value);
    }

    static void portRestart() {
        PortMenuView inst = sInstance;
        if (inst == null) return;
        inst.restartGame();
    }

    /**
     * False while no view exists, because the start values are kept on the instance.
     */
    static boolean portRestartNeeded() {
        PortMenuView inst = sInstance;
        return inst != null && inst.restartNeeded();
    }

    /**
     * setLanguage writes the language file and retitles the overlay, and apply then rewrites
     * port_settings.txt with the new ui.lang line.
     */
    static void portLanguage(boolean ru) {
        PortMenuView inst = sInstance;
        if (inst != null) {
            inst.setLanguage(ru);
            inst.apply();
        }
    }

    // Shows the restart question once a setting that only applies at start has changed
    private final Runnable askRestart = new Runnable() {
        @Override
        public void run() {
            // The confirmRestart check keeps a repeated request from restarting the window, and
            // restartShownAt starts the 350 ms period in which onTouchEvent ignores presses on the
            // new buttons.
            if (restartNeeded() && !confirmRestart) {
                confirmRestart = true;
                restartShownAt = SystemClock.uptimeMillis();
                invalidate();
            }
        }
    };

    /**
     * Posted, so the check runs on the view's thread and can be requested from any thread.
     */
    static void askRestartIfChanged() {
        PortMenuView inst = sInstance;
        if (inst != null) inst.post(inst.askRestart);
    }

    /**
     * Posted to the view's thread; when gameplay is running the menu is closed first, so the
     * redraw shows nothing.
     */
    static void refresh() {
        final PortMenuView v = sInstance;
        if (v != null) v.post(new Runnable() {
            @Override
            public void run() {
                if (TouchGamepadOverlay.sGameplay) v.open = false;
                v.invalidate();
            }
        });
    }

    static final String DONATE_TBANK_URL = "https://www.tbank-online.com/rm/placeholder";
    /**
     * Guarded by its own monitor. A later value for a key replaces the earlier one but keeps that
     * key's first position, so the constructor replays keys in first-arrival order.
     */
    private static final LinkedHashMap<String, Float> sPending = new LinkedHashMap<>(); // values the game sent before the view existed

    public PortMenuView(Context context) {
        super(context);
        // The same preferences file that the static renderSize opens before any view exists.
        prefs = context.getSharedPreferences("fear_port", Context.MODE_PRIVATE);
        // Installs that already have settings are marked as initialised
        if (!prefs.contains("presetInit"))
            if (!prefs.getAll().isEmpty()) prefs.edit().putFloat("presetInit", 1f).apply();
        // The height the game started with, if renderSize() already ran
        startedRes = sStartedRes >= 0 ? sStartedRes : Math.round(prefs.getFloat("renderRes", 4f));
        // Gyroscope and auto aim exclude each other: the gyroscope wins
        if (prefs.getFloat("gyro", 0f) > 0.5f && prefs.getFloat("aimLevel", 1f) > 0.5f)
            prefs.edit().putFloat("aimLevel", 0f).apply();
        // Set once here; every later draw only changes size, colour and style.
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        // First run: take in the settings already stored in port_settings.txt
        if (prefs.getInt("seed_ver", 0) < 1) {
            // Runs before the migrations below, so seeded values go through them like stored ones.
            seedFromFile();
            // Marked done even when the file was missing or empty, so seeding runs at most once
            // per install.
            prefs.edit().putInt("seed_ver", 1).apply();
        }
        // One-time migrations of untouched gamepad defaults
        if (prefs.getInt("quick_ver", 0) < 1) {
            // Only a binding still at the old default, action 5 (Character), or absent and read as
            // 5, moves to 22 (Quick menu); a binding the user changed is kept.
            if (Math.round(prefs.getFloat("padBind4", 5f)) == 5)
                prefs.edit().putFloat("padBind4", 22f).apply();
            prefs.edit().putInt("quick_ver", 1).apply();
        }
        // Second round: LB from 9 to 23, L3 from 7 to 16 and LT from 11 to 24, each only when
        // still at its old default. One editor carries all three writes together with the version.
        if (prefs.getInt("quick_ver", 0) < 2) {
            SharedPreferences.Editor e = prefs.edit();
            if (Math.round(prefs.getFloat("padBind9", 9f)) == 9)
                e.putFloat("padBind9", 23f);
            if (Math.round(prefs.getFloat("padBind7", 7f)) == 7)
                e.putFloat("padBind7", 16f);
            if (Math.round(prefs.getFloat("padBind15", 11f)) == 11)
                e.putFloat("padBind15", 24f);
            e.putInt("quick_ver", 2).apply();
        }
        // Stores trackAiming once; no item in this menu reads it.
        if (prefs.getInt("track_ver", 0) < 1) {
            prefs.edit().putFloat("trackAiming", 1f).putInt("track_ver", 1).apply();
        }
        // Sets renderRes to 4 (Native) once, over any earlier choice; renderSize runs the same
        // step when it comes first, so whichever runs first consumes it.
        if (prefs.getInt("res_ver", 0) < 2) {
            prefs.edit().putFloat("renderRes", 4f).putInt("res_ver", 2).apply();
        }
        // The fps steps run in sequence in one constructor call, so a fresh install goes 3, then
        // 5, then 3, and ends at index 3 (60).
        if (prefs.getInt("fps_ver", 0) < 2) {
            prefs.edit().putFloat("fpsLimit", 3f).putInt("fps_ver", 2).apply();
        }
        if (prefs.getInt("fps_ver", 0) < 3) {
            // Values above 2.5 become 5 and lower ones stay; the next step brings 5 back into the
            // current 0..3 range.
            float old = prefs.getFloat("fpsLimit", 5f);
            prefs.edit()
                    .putFloat("fpsLimit", old > 2.5f ? 5f : old)
                    .putInt("fps_ver", 3).apply();
        }
        // Anything above 1 becomes 3: a stored 2 (50) becomes 3 (60), while 0 (30) and 1 (40) are
        // kept.
        if (prefs.getInt("fps_ver", 0) < 4) {
            int was = Math.round(prefs.getFloat("fpsLimit", 3f));
            prefs.edit().putFloat("fpsLimit", was > 1 ? 3f : was).putInt("fps_ver", 4).apply();
        }
        // New buttons are switched on in the stored mask
        if (prefs.getInt("mask_ver", 0) < 1) {
            // ORs the new bits in, so bits the user cleared stay cleared. With no stored mask the
            // base is 0x00CFFEFF, and 0x00CFFEFF | 0x03824000 gives 0x03CFFEFF, the current
            // fallback.
            prefs.edit().putInt("mask", prefs.getInt("mask", 0x00CFFEFF) | 0x03824000).putInt("mask_ver", 1).apply();
        }
        if (prefs.getInt("mask_ver", 0) < 2) {
            // Sets bit 17 (the Walk button) in a stored mask; 0x03CFFEFF already has it, so the
            // fallback value is unchanged.
            prefs.edit().putInt("mask", prefs.getInt("mask", 0x03CFFEFF) | 0x00020000).putInt("mask_ver", 2).apply();
        }
        // Set before apply and before the pending queue is drained, so setFromGame posts to this
        // view from here on instead of queueing.
        sInstance = this;
        // The old "fps" and "frameGraph" switches feed the combined "monitor" choice once
        if (!prefs.contains("monitor") && (prefs.contains("fps") || prefs.contains("frameGraph"))) {
            // An old switch that is absent counts as on. fps on with the graph on gives 2 (FPS +
            // line), fps alone gives 1, the graph alone gives 3, and neither gives 0 (Off).
            int fps = prefs.getFloat("fps", 1f) > 0.5f ? 1 : 0, graph = prefs.getFloat("frameGraph", 1f) > 0.5f ? 1 : 0;
            prefs.edit().putFloat("monitor", fps != 0 ? (graph != 0 ? 2f : 1f) : (graph != 0 ? 3f : 0f)).apply();
        }
        // The first apply pushes the migrated values to the overlay and GyroLook and rewrites
        // port_settings.txt with them.
        apply();
        // Everything the game sent before the view existed is applied now
        List<String> keys = new ArrayList<>();
        List<Float> values = new ArrayList<>();
        // Copies and clears under the lock but applies outside it, so the file writes in
        // applyFromGame never happen while setFromGame callers wait on sPending.
        synchronized (sPending) {
            for (Map.Entry<String, Float> e : sPending.entrySet()) {
                keys.add(e.getKey());
                values.add(e.getValue());
            }
            sPending.clear();
        }
        for (int i = 0; i < keys.size(); i++) applyFromGame(keys.get(i), values.get(i));
    }

    /**
     * Written by renderSize when the surface is sized, and -1 until then; the constructor then
     * falls back to the stored renderRes.
     */
    static int sStartedRes = -1;  // render resolution index the game started with

    /**
     * renderRes index compared by restartNeeded with the current choice.
     */
    private int startedRes;
    private int startedApi = -1;     // renderer the game started with (-1 until the game reports it)
    private int startedDriver = -1;  // Vulkan driver the game started with (-1 until the game reports it)
    private int startedMt;

    /**
     * Some keys are reports from the game rather than menu items and are stored or kept as start
     * values. Any other key is matched against every item list, GAMEPAD included, and goes through
     * set, so it is clamped and stepped like a tap. A key that matches nothing is dropped.
     */
    private void applyFromGame(String key, float value) {
        if (key.equals("lang")) {
            setLanguage(value > 0.5f);
            apply();
            return;
        }
        // Kept only for restartNeeded, which ignores the driver until this arrives.
        if (key.equals("vkDriverStart")) {
            startedDriver = Math.round(value);
            return;
        }
        // Stored for activeDriver and turnipMenuAvailable; apply does not export these two.
        if (key.equals("driverCapable") || key.equals("driverStart")) {
            prefs.edit().putFloat(key, value).apply();
            return;
        }
        // Kept only for restartNeeded; the renderer choice itself is not changed.
        if (key.equals("gfxStart")) {
            startedApi = Math.round(value);
            return;
        }
        // Preset values are stored and apply re-exports them, so port_settings.txt carries them
        // back to the game.
        if (key.equals("gfxSet") || key.equals("gfxLock") || key.equals("presetInit") || key.equals("gfxPreset")
                || key.equals("gfxHash")) {
            prefs.edit().putFloat(key, value).apply();
            apply();
            return;
        }
        for (Item[] tab : new Item[][] { TOUCH, BUTTONS, GRAPHICS, AIM, GAMEPAD })
            for (Item it : tab)
                if (it.key.equals(key)) {
                    set(it, value);
                    // A render resolution sent by the game can raise the restart question at once,
                    // since it differs from startedRes.
                    if (key.equals("renderRes") || key.equals("mt")) askRestart.run();
                    return;
                }
    }

    /**
     * Callable from any thread; with a view the work is posted to its thread, and without one the
     * value waits in sPending for the constructor.
     */
    static void setFromGame(final String key, final float v) {
        final PortMenuView m;
        // Read under the drain's lock, so a value queued here is always drained.
        synchronized (sPending) {
            m = sInstance;
            if (m == null) {
                sPending.put(key, v);
                return;
            }
        }
        // The post happens outside the lock, and the captured view is used even if sInstance
        // changes meanwhile.
        m.post(new Runnable() {
            @Override
            public void run() {
                m.applyFromGame(key, v);
            }
        });
    }

    /**
     * Reads one "ui.<key>" value from port_settings.txt without a view. The offset key.length() +
     * 4 skips "ui.", the key and "=", so "ui.renderRes=3.0" gives 3.0. Only the first matching
     * line counts, and a missing file, a missing line or an unparsable number gives -1.
     */
    static float fileSetting(String key) {
        File src = new File(GameDir.path() + "/overlay/port_settings.txt");
        try (BufferedReader r = new BufferedReader(new FileReader(src))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("ui." + key + "="))
                    return Float.parseFloat(line.substring(key.length() + 4).trim());
            }
        } catch (Exception ignored) {
        }
        return -1f;
    }

    /**
     * The index is clamped to 0..4: -2 gives 480 and 9 gives 0, the Native entry, which means no
     * cap.
     */
    static int renderHeight(int index) {
        return (new int[] { 480, 720, 900, 1080, 0 })[Math.max(0, Math.min(4, index))];
    }

    // Render size for a surface: the short side is capped at the chosen height, the long side scaled to an even number
    static int[] renderSize(Context context, int width, int height) {
        // The result is always {long side, short side}, whatever the orientation of the input.
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        SharedPreferences sp = context.getSharedPreferences("fear_port", Context.MODE_PRIVATE);
        // Without a stored renderRes the value is imported from port_settings.txt; commit writes
        // synchronously, so the value is stored before the surface is sized.
        if (!sp.contains("renderRes")) {
            float stored = fileSetting("renderRes");
            if (stored >= 0f)
                sp.edit().putFloat("renderRes", stored).putInt("res_ver", 2).commit();
        }
        // Same one-time Native reset as in the constructor; res_ver 2 stops either copy from
        // running again.
        if (sp.getInt("res_ver", 0) < 2)
            sp.edit().putFloat("renderRes", 4f).putInt("res_ver", 2).commit();
        // Records the start value for restartNeeded, including in a view created later.
        sStartedRes = Math.round(sp.getFloat("renderRes", 4f));
        int h = renderHeight(sStartedRes);
        // Only shrinks: a short side already at or below the chosen height, or Native, keeps the
        // surface size.
        if (h > 0 && shortSide > h) {
            // Scales the long side by the same ratio and rounds it up to even with integer maths.
            // For 2000x1080 at 720, 2000*720/1080 is 1333 and (1333+1)&~1 gives 1334; for
            // 2400x1080 it gives exactly 1600.
            longSide = (longSide * h / shortSide + 1) & ~1;
            shortSide = h;
        }
        return new int[] { longSide, shortSide };
    }

    private int nativeHz() {
        float hz = 60f;
        try {
            Display.Mode[] modes = ((DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE))
                    .getDisplay(Display.DEFAULT_DISPLAY).getSupportedModes();
            for (Display.Mode mode : modes) hz = Math.max(hz, mode.getRefreshRate());
        } catch (Exception ignored) {
        }
        return Math.round(hz);
    }

    /**
     * Starts RestartActivity carrying the app's own launch intent, runs GraphicsRecovery.cleanExit
     * and then ends the process. The activity is started before the exit so the request is already
     * with the system. Any exception ends the attempt and the process keeps running.
     */
    private void restartGame() {
        try {
            Context ctx = getContext();
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            // CLEAR_TASK on the launch intent makes the relaunch start a fresh task.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Intent restart = new Intent(ctx, RestartActivity.class)
                    .putExtra("next", launch)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(restart);
            GraphicsRecovery.cleanExit(ctx);
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
        }
    }

    /**
     * True when any start-time setting now differs from what the running game started with.
     * startedRes is always known, while renderer and driver are only compared once the game has
     * reported them. A game started at renderRes 4 with the user now on 1 gives true.
     */
    private boolean restartNeeded() {
        int api = Math.round(val("gfxApi"));
        return Math.round(val("renderRes")) != startedRes
                || (startedApi >= 0 && api != startedApi)  // unknown start value is not counted as a change
                || (startedDriver >= 0 && Math.round(val("vkDriver")) != startedDriver)
                || DriverManager.restartNeeded()
                || DxvkManager.restartNeeded();
    }

    /**
     * Reserves 480 design units of height and fits 64-unit rows in the rest. Since s is height /
     * 1080, this gives 600/64, truncated to 9 rows, at any screen height.
     */
    private int rowsFit(float s) {
        return (int) ((getHeight() - 200 * s - 170 * s - 110 * s) / (64 * s));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Everything is laid out in a 1080-high design space and multiplied by s; at 720 px height
        // s is 0.667.
        float w = getWidth(), h = getHeight(), s = h / 1080f;
        if (confirmRestart && !open && !TouchGamepadOverlay.sGameplay) {
            // A pending restart question is shown outside the game even with the menu closed
            drawRestartQuestion(canvas, w, h, s);
            return;
        }
        // Nothing is drawn during gameplay or while the menu is closed.
        if (TouchGamepadOverlay.sGameplay || !open) return;
        if (!open) {
            String home = translate("PORT SETTINGS", "НАСТРОЙКИ ПОРТА");
            paint.setTextSize(34 * s);
            float tw = paint.measureText(home);
            openRect.set(w - tw - 70 * s, h - (IN_GAME_MENU ? 160 : 80) * s, w - (IN_GAME_MENU ? 24 : 40) * s, h - (IN_GAME_MENU ? 98 : 38) * s);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xB0000000);
            canvas.drawRoundRect(openRect, 8 * s, 8 * s, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * s);
            paint.setColor(DIM);
            canvas.drawRoundRect(openRect, 8 * s, 8 * s, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ACCENT);
            canvas.drawText(home, openRect.left + 23 * s, openRect.bottom - 20 * s, paint);
            return;
        }
        // The opaque fill hides the game under the open menu.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF050A0A);
        canvas.drawRect(0, 0, w, h, paint);

        paint.setTextSize(42 * s);
        for (int t = 0; t < TABS.length; t++) tabRects[t].setEmpty();

        // Back button
        backRect.set(30 * s, h - 180 * s, 330 * s, h - 90 * s);
        // BACK is drawn as text only, while backRect is the larger tap area around it.
        paint.setTextSize(46 * s);
        paint.setColor(ACCENT);
        String back = translate("BACK", "НАЗАД");
        canvas.drawText(back, 60 * s, h - 115 * s, paint);

        // Must be set before the tab content is drawn, which places itself inside this frame.
        rect.set(40 * s, 60 * s, w - 40 * s, h - 200 * s);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * s);
        paint.setColor(LINE);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.FILL);

        // Cleared before drawing so the hit lists hold only the current tab's visible rows.
        minusRects.clear();
        plusRects.clear();
        rowRects.clear();
        if (tab <= 3) {
            drawItems(canvas, itemsOf(tab), s);
        } else if (tab == 4) {
            drawLanguage(canvas, s);
        } else {
            drawAbout(canvas, s);
        }

        // Only one question shows at a time, because both share yesRect and noRect; the donate
        // question takes precedence.
        if (confirmDonate) {
            // Ask before leaving for the browser
            drawQuestion(canvas, w, h, s,
                    translate("Open the donation page in the browser?",
                    "Открыть страницу доната в браузере?"),
                    DONATE_URL,
                    translate("Open", "Открыть"), translate("Cancel", "Отмена"));
        } else if (confirmRestart) {
            drawRestartQuestion(canvas, w, h, s);
        }
    }

    /**
     * Lays text out top-down: drawWrapped returns the baseline of its last line, and a gap is
     * added before the next block. The QR square and the donate button sit on the right, sized by
     * px.
     */
    private void drawAbout(Canvas canvas, float s) {
        float x = rect.left + 40 * s, y = rect.top + 80 * s;
        paint.setTextSize(40 * s);
        paint.setColor(TEXT);
        y = drawWrapped(canvas, translate("Vampire: The Masquerade - Bloodlines for Android by nightfall (with the Unofficial Patch).",
                "Vampire: The Masquerade - Bloodlines на Android от nightfall (русская версия с неофициальным патчем)."), x, y, rect.width() * 0.58f, 50 * s) + 70 * s;

        paint.setColor(TEXT);
        paint.setTextSize(32 * s);
        canvas.drawText(translate("Test version", "Тестовая версия"), x, y, paint);
        y += 60 * s;

        paint.setTextSize(36 * s);
        paint.setColor(ACCENT);
        canvas.drawText(translate("Built on", "Основа"), x, y, paint);
        y += 48 * s;
        paint.setTextSize(32 * s);
        paint.setColor(TEXT);
        y = drawWrapped(canvas, translate("Original Bloodlines code (recompiled), SDL3, DXVK, Turnip, own OpenGL ES renderer",
                "Оригинальный код Bloodlines (перекомпиляция), SDL3, DXVK, Turnip, свой рендер OpenGL ES"), x, y, rect.width() * 0.55f, 40 * s) + 60 * s;

        y = drawWrapped(canvas, translate("The game files are not part of the app: you need your own copy of the game.",
                "Файлы игры в приложение не входят: нужна ваша собственная копия игры."), x, y, rect.width() * 0.55f, 40 * s);

        // QR code on a white square with a one-cell border
        float px = Math.min(rect.height() - 300 * s, rect.width() * 0.30f), rx = rect.right - px - 80 * s, ry = rect.top + 40 * s;
        // A one-cell white border on every side, so the grid spans QR.length + 2 cells; for 33
        // rows each cell is px / 35.
        float cell = px / (QR.length + 2);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(rx, ry, rx + px, ry + px, paint);
        paint.setColor(0xFF000000);
        // The cell in row r and column c is drawn one cell in from the white square, so the border
        // stays blank.
        for (int r = 0; r < QR.length; r++)
            for (int c = 0; c < QR[r].length(); c++)
                if (QR[r].charAt(c) == '1')
                    canvas.drawRect(rx + (c + 1) * cell, ry + (r + 1) * cell, rx + (c + 2) * cell, ry + (r + 2) * cell, paint);
        String donate = translate("Support the port", "Поддержать порт");
        paint.setTextSize(38 * s);
        // Placed right under the QR square with the same width, and tested by onTouchEvent on the
        // about tab.
        donateRect.set(rx, ry + px + 30 * s, rx + px, ry + px + 100 * s);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ACCENT);
        canvas.drawRect(donateRect, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(donate, donateRect.centerX() - paint.measureText(donate) / 2, donateRect.bottom - 22 * s, paint);

        paint.setTextSize(26 * s);
        paint.setColor(DIM);
        drawWrapped(canvas, translate("Opens the donation page in the browser. You can also scan the code with another phone.",
                "Открывает страницу доната в браузере. Код можно отсканировать другим телефоном."),
                rx - 40 * s, donateRect.bottom + 45 * s, px + 80 * s, 32 * s);
    }

    /**
     * ruRect and enRect are the tap areas for the two rows, and the current language is
     * highlighted in ACCENT. The names are drawn in English in both languages.
     */
    private void drawLanguage(Canvas canvas, float s) {
        float x = rect.left + 40 * s;
        paint.setTextSize(40 * s);
        ruRect.set(x, rect.top + 50 * s, x + 500 * s, rect.top + 120 * s);
        enRect.set(x, rect.top + 130 * s, x + 500 * s, rect.top + 200 * s);
        paint.setColor(isRussian() ? ACCENT : DIM);
        canvas.drawText("Russian", x, rect.top + 100 * s, paint);
        paint.setColor(isRussian() ? DIM : ACCENT);
        canvas.drawText("English", x, rect.top + 180 * s, paint);
        paint.setTextSize(30 * s);
        paint.setColor(TEXT);
        drawWrapped(canvas, translate("Language of the on-screen buttons and of this menu. The game itself keeps the language of its files.",
                "Язык экранных кнопок и этого меню. Сама игра остаётся на языке своих файлов."), x, rect.top + 280 * s,
                rect.width() - 80 * s, 38 * s);
    }

    /**
     * Draws up to rowsFit rows from scroll onward, each with a label, a value and, for
     * non-toggles, minus and plus boxes. Rectangles for hits go into the row lists in the same
     * order.
     */
    private void drawItems(Canvas canvas, Item[] items, float s) {
        float x = rect.left + 30 * s, right = rect.right - 30 * s;
        final int rows = rowsFit(s);
        // Clamps scroll for lists that shrink or screens that grow: 11 items in 9 rows allow a
        // scroll of 2 at most.
        if (scroll > Math.max(0, items.length - rows)) scroll = Math.max(0, items.length - rows);
        paint.setTextSize(34 * s);
        for (int i = 0; i < rows && scroll + i < items.length; i++) {
            Item item = items[scroll + i];
            // Baselines are 64 units apart, and the row's hit rectangle runs 44 above to 18 below
            // the baseline.
            float y = rect.top + 60 * s + i * 64 * s;
            rowRects.add(new RectF(x, y - 44 * s, right, y + 18 * s));
            paint.setColor(hover == scroll + i ? ACCENT : TEXT);
            canvas.drawText(translate(item.en, item.ru), x, y, paint);
            // Reads the live value each frame, so changes made by the game or by the overlay show
            // on the next redraw.
            String value = portText(item, get(item));
            // Minus sits 330..260 units from the right edge, plus in the last 70 units, and the
            // value text is centred 165 units in, between them.
            RectF minus = new RectF(right - 330 * s, y - 42 * s, right - 260 * s, y + 14 * s);
            RectF plus = new RectF(right - 70 * s, y - 42 * s, right, y + 14 * s);
            minusRects.add(minus);
            plusRects.add(plus);
            paint.setColor(DIM);
            paint.setStyle(Paint.Style.STROKE);
            // Boxes are added for toggles too, so the lists stay aligned with rowRects;
            // onTouchEvent checks item.toggle before using them.
            if (!item.toggle) {
                canvas.drawRect(minus, paint);
                canvas.drawRect(plus, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ACCENT);
            if (!item.toggle) {
                canvas.drawText("-", minus.centerX() - paint.measureText("-") / 2, y, paint);
                canvas.drawText("+", plus.centerX() - paint.measureText("+") / 2, y, paint);
            }
            canvas.drawText(value, right - 165 * s - paint.measureText(value) / 2, y, paint);
        }
        // Scroll arrows when the list does not fit
        if (items.length > rows) {
            // Arrows are only placed when the list overflows; otherwise they are emptied so old
            // positions cannot be hit.
            upRect.set(rect.right - 110 * s, rect.bottom - 90 * s, rect.right - 60 * s, rect.bottom - 40 * s);
            downRect.set(rect.right - 55 * s, rect.bottom - 90 * s, rect.right - 5 * s, rect.bottom - 40 * s);
            paint.setTextSize(44 * s);
            // An arrow that cannot move further is drawn in LINE, the dimmer colour.
            paint.setColor(scroll > 0 ? ACCENT : LINE);
            canvas.drawText("\u25B2", upRect.left + 6 * s, upRect.bottom - 8 * s, paint);
            paint.setColor(scroll + rows >= items.length ? LINE : ACCENT);
            canvas.drawText("\u25BC", downRect.left + 6 * s, downRect.bottom - 8 * s, paint);
        } else {
            upRect.setEmpty();
            downRect.setEmpty();
        }
        // The hint of the pressed option under the list
        if (hover >= 0 && hover < items.length) {
            // hover is a list index, not a row index, so the hint stays shown for a row that has
            // scrolled out of view.
            Item item = items[hover];
            paint.setTextSize(30 * s);
            paint.setColor(TEXT);
            drawWrapped(canvas, translate(item.hintEn, item.hintRu), rect.left + 30 * s, rect.bottom - 60 * s,
                    rect.width() - 200 * s, 36 * s);
        }
    }

    /**
     * Posted to the view's thread; opens the menu straight on the last tab and clears scroll,
     * hover and any donate question.
     */
    static void showAbout() {
        final PortMenuView v = sInstance;
        if (v == null) return;
        v.post(new Runnable() {
            @Override
            public void run() {
                v.tab = TABS.length - 1;
                v.scroll = 0;
                v.hover = -1;
                v.confirmDonate = false;
                v.open = true;
                v.invalidate();
            }
        });
    }

    private void drawRestartQuestion(Canvas canvas, float w, float h, float s) {
        String question = translate("Restart the game to apply the changes?",
                "Перезапустить игру, чтобы применить изменения?");
        String hint = translate("Resolution, renderer and multithreading are set when the game starts.",
                "Разрешение, рендер и многопоточность задаются при запуске игры.");
        // The hint line is one unwrapped string, so it has to fit inside the box width.
        drawQuestion(canvas, w, h, s, question, hint,
                translate("Restart", "Перезапустить"), translate("Later", "Позже"));
    }

    /**
     * Dims the whole screen, draws a box at most 1250 units wide and 420 high centred on the
     * screen, and sets yesRect and noRect for onTouchEvent. Title and hint are centred single
     * lines and are not wrapped.
     */
    private void drawQuestion(Canvas canvas, float w, float h, float s, String title, String hint,
                              String yesText, String noText) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xC0000000);
        canvas.drawRect(0, 0, w, h, paint);

        float box = Math.min(w - 80 * s, 1250 * s), boxH = 420 * s, left = (w - box) / 2, top = (h - boxH) / 2;
        paint.setColor(0xFF0B1414);
        canvas.drawRect(left, top, left + box, top + boxH, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * s);
        paint.setColor(ACCENT);
        canvas.drawRect(left, top, left + box, top + boxH, paint);
        paint.setStyle(Paint.Style.FILL);

        paint.setTextSize(42 * s);
        paint.setColor(TEXT);
        canvas.drawText(title, left + (box - paint.measureText(title)) / 2, top + 100 * s, paint);
        paint.setTextSize(28 * s);
        paint.setColor(DIM);
        canvas.drawText(hint, left + (box - paint.measureText(hint)) / 2, top + 160 * s, paint);

        // Two 360x90 buttons placed 30 units either side of the box centre, 50 units above its
        // bottom edge.
        float bw = 360 * s, bh = 90 * s, by = top + boxH - bh - 50 * s;
        yesRect.set(left + box / 2 - bw - 30 * s, by, left + box / 2 - 30 * s, by + bh);
        noRect.set(left + box / 2 + 30 * s, by, left + box / 2 + bw + 30 * s, by + bh);
        paint.setTextSize(42 * s);
        for (int i = 0; i < 2; i++) {
            RectF r = i == 0 ? yesRect : noRect;
            String t = i == 0 ? yesText : noText;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(i == 0 ? ACCENT : DIM);
            canvas.drawRect(r, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(t, r.centerX() - paint.measureText(t) / 2, r.centerY() + 15 * s, paint);
        }
    }

    /**
     * Greedy word wrap on single spaces: a word goes on the current line while it fits, otherwise
     * that line is drawn and the word starts the next. A word wider than maxWidth still gets a
     * line of its own, unbroken. Returns the baseline of the last line drawn, or y itself for
     * empty text.
     */
    private float drawWrapped(Canvas canvas, String text, float x, float y, float maxWidth, float lineHeight) {
        String line = "";
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (paint.measureText(next) > maxWidth && !line.isEmpty()) {
                canvas.drawText(line, x, y, paint);
                y += lineHeight;
                line = word;
            } else {
                line = next;
            }
        }
        if (!line.isEmpty()) canvas.drawText(line, x, y, paint);
        return y;
    }

    private boolean confirmRestart;    // the restart question is showing
    /**
     * uptimeMillis time at which the restart question appeared, used for the 350 ms guard.
     */
    private long restartShownAt;
    private final RectF yesRect = new RectF(), noRect = new RectF();
    /**
     * One rectangle per TABS entry, indexed like tab.
     */
    private final RectF[] tabRects = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF ruRect = new RectF(), enRect = new RectF();

    /**
     * Checks run in a fixed order: restart question, closed or gameplay state, donate question,
     * back, tabs, then the content of the current tab. Each layer consumes the touch before the
     * next one sees it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float tx = e.getX(), ty = e.getY();
        // The restart question swallows every touch; a press right after it appeared is ignored
        if (confirmRestart && !TouchGamepadOverlay.sGameplay) {
            // Only a press more than 350 ms after the question appeared counts; every other event
            // is still consumed, so nothing underneath gets it.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN && SystemClock.uptimeMillis() - restartShownAt > 350) {
                if (yesRect.contains(tx, ty)) {
                    restartGame();
                } else if (noRect.contains(tx, ty)) {
                    confirmRestart = false;
                    invalidate();
                }
            }
            return true;
        }
        // Returning false lets the touch reach the views underneath.
        if (TouchGamepadOverlay.sGameplay || !open) return false;
        if (!open) {
            if (openRect.contains(tx, ty)) {  // fires on lift: a drag here is not a tap
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    open = true;
                    scroll = 0;
                    hover = -1;
                    invalidate();
                }
                return true;
            }
            return false;
        }
        // In the open menu only presses act; moves and lifts are consumed without effect.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        // Any press closes the donate question, and only the yes button opens the browser, so no
        // test for the no button is needed.
        if (confirmDonate) {
            if (yesRect.contains(tx, ty)) {
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DONATE_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ex) {
                    // no browser
                }
            }
            confirmDonate = false;
            invalidate();
            return true;
        }
        if (backRect.contains(tx, ty)) {
            open = false;
            invalidate();
            return true;
        }
        for (int t = 0; t < tabRects.length; t++) {
            if (tabRects[t].contains(tx, ty)) {
                tab = t;
                scroll = 0;
                hover = -1;
                invalidate();
                return true;
            }
        }
        // Page size comes from the same formula drawItems used, so arrow steps match the visible
        // rows.
        if (tab <= 3) {
            Item[] items = itemsOf(tab);
            int rows = rowsFit(getHeight() / 1080f);
            if (upRect.contains(tx, ty)) {
                scroll = Math.max(0, scroll - rows);
                invalidate();
                return true;
            }
            if (downRect.contains(tx, ty)) {
                // Pages down by a full screen but never past the last page: 11 items and 9 rows go
                // from scroll 0 to min(2, 9), which is 2.
                scroll = Math.min(Math.max(0, items.length - rows), scroll + rows);
                invalidate();
                return true;
            }
            // Uses the rows drawn in the last frame. The minus and plus boxes lie inside the row
            // rectangle, so they are tested first.
            for (int i = 0; i < rowRects.size(); i++) {
                Item item = items[scroll + i];
                // Each tap moves one step, and set clamps and snaps the result: swipe at 0.08
                // minus 0.08 gives 0, which is clamped back to 0.08.
                if (!item.toggle && minusRects.get(i).contains(tx, ty)) {
                    set(item, get(item) - item.step);
                    hover = scroll + i;
                    break;
                } else if (!item.toggle && plusRects.get(i).contains(tx, ty)) {
                    set(item, get(item) + item.step);
                    hover = scroll + i;
                    break;
                } else if (rowRects.get(i).contains(tx, ty)) {
                    // A tap anywhere on a toggle row flips it; on other rows it only selects the
                    // row for the hint.
                    if (item.toggle) set(item, get(item) > 0.5f ? 0f : 1f);
                    hover = scroll + i;
                    break;
                }
            }
        } else if (tab == 4) {
            if (ruRect.contains(tx, ty)) setLanguage(true);
            else if (enRect.contains(tx, ty)) setLanguage(false);
        } else if (donateRect.contains(tx, ty)) {
            // The press only raises the question; the browser opens from the question's yes
            // button.
            confirmDonate = true;
        }
        // Any other press still redraws, so a changed hover or language shows at once.
        invalidate();
        return true;
    }

    /**
     * The driver the game reported at its start, 0 while no view exists.
     */
    static int activeDriver() {
        PortMenuView inst = sInstance;
        return inst == null ? 0 : Math.round(inst.prefs.getFloat("driverStart", 0f));
    }

    /**
     * False until the game has reported itself able through driverCapable.
     */
    static boolean turnipMenuAvailable() {
        PortMenuView inst = sInstance;
        return inst != null && inst.prefs.getFloat("driverCapable", 0f) > 0.5f;
    }

    /**
     * Looks a key up in TOUCH, then GRAPHICS; any other key gives 0, so callers pass keys from
     * those two lists.
     */
    private float val(String key) {
        for (Item i : TOUCH) if (i.key.equals(key)) return get(i);
        for (Item i : GRAPHICS) if (i.key.equals(key)) return get(i);
        return 0;
    }

    /**
     * Snaps to the nearest multiple of step, clamps to the range, stores the value and runs apply.
     * Scale at step 0.1 with 1.26 gives round(12.6) = 13, so 1.3. An ini-backed item is only
     * written to the ini, without apply or the aim check.
     */
    private void set(Item item, float value) {
        // A locked renderer stays on OpenGL ES
        if (item.key.equals("gfxApi") && prefs.getFloat("gfxLock", 0f) > 0.5f) value = 1f;
        float clamped = Math.max(item.min, Math.min(item.max, Math.round(value / item.step) * item.step));
        if (item.ini) {
            iniSet(item.key, clamped, item.step);
            return;
        }
        // Bit items change only their bit of the shared mask; the fallback matches get and apply.
        if (item.bit >= 0) {
            int m = prefs.getInt("mask", 0x03CFFEFF);
            if (clamped > 0.5f) m |= 1 << item.bit;
            else m &= ~(1 << item.bit);
            prefs.edit().putInt("mask", m).apply();
        } else {
            prefs.edit().putFloat(item.key, clamped).apply();
        }
        // Runs after every stored change, so port_settings.txt is rewritten on each tap.
        apply();
        // The aim assist and the gyroscope exclude each other: switching one on turns the aim assist off
        if ((item.key.equals("gyro") || item.key.equals("aimLevel")) && clamped > 0.5f) {
            // When both end up on, aim assist is switched off, even when aim assist was the one
            // just turned on. The inner call passes 0, so it does not recurse again.
            Item gyroItem = find("gyro"), aimItem = find("aimLevel");
            if (gyroItem != null && aimItem != null && get(gyroItem) > 0.5f && get(aimItem) > 0.5f)
                set(aimItem, 0f);
        }
    }

    /**
     * Searches AIM only; apply and cycleAim use it for the gyroscope-tab keys.
     */
    private static Item find(String key) {
        for (Item i : AIM) if (i.key.equals(key)) return i;
        return null;
    }

    // Flips a gyroscope-tab switch from outside the menu
    static void flip(String key) {
        // An unknown key is ignored, and so is a call while no view exists.
        PortMenuView inst = sInstance;
        if (inst == null) return;
        for (Item item : AIM) {
            if (item.key.equals(key)) {
                inst.set(item, inst.get(item) > 0.5f ? 0f : 1f);
                return;
            }
        }
    }

    // Cycles the aim mode: off, then auto aim, then gyroscope, then off
    static void cycleAimMode() {
        PortMenuView inst = sInstance;
        if (inst == null) return;
        inst.cycleAim();
    }

    /**
     * Off goes to auto aim at the remembered level, at least 1 and clamped to the toggle's 1. Auto
     * aim goes to gyroscope, after saving the aim level. Gyroscope goes to off.
     */
    private void cycleAim() {
        Item aimItem = find("aimLevel");
        Item gyroItem = find("gyro");
        if (aimItem == null || gyroItem == null) return;
        // Both flags are read before any change, so one call moves exactly one step of the cycle.
        boolean aim = get(aimItem) > 0.5f;
        boolean gyro = get(gyroItem) > 0.5f;
        if (!aim && !gyro) {
            set(aimItem, Math.max(1f, prefs.getFloat("aimLevelPrev", 1f)));
        } else if (aim) {
            // The level is saved before aim is switched off, so the next off-to-aim step can
            // restore it. Gyro is set after aim is already 0, so set's exclusion check finds
            // nothing to undo.
            prefs.edit().putFloat("aimLevelPrev", get(aimItem)).apply();
            set(aimItem, 0f);
            set(gyroItem, 1f);
        } else {
            set(gyroItem, 0f);
        }
    }

    /**
     * Writes overlay/language.txt, sets the shared flag and posts a retitle to the overlay's
     * thread. The flag is set even when the file write fails.
     */
    private void setLanguage(boolean ru) {
        // Writes the language file and retitles the touch buttons
        try {
            FileWriter writer = new FileWriter(GameDir.path() + "/overlay/language.txt");
            writer.write(ru ? "ru\n" : "en\n");
            writer.close();
        } catch (Exception e) {
            // language file is cosmetic, ignore failure
        }
        // The menu reads this flag on its next redraw, so its own texts switch together with the
        // overlay.
        TouchGamepadOverlay.sRu = ru;
        if (TouchGamepadOverlay.sInstance != null) {
            TouchGamepadOverlay.sInstance.post(new Runnable() {
                @Override
                public void run() {
                    TouchGamepadOverlay.reloadTitles();
                }
            });
        }
    }

    private void apply() {
        // find returns the AIM items, so the gyroscope settings reach GyroLook on every apply.
        GyroLook.configure(getContext(), get(find("gyro")) > 0.5f, get(find("gyroSens")),
                get(find("gyroFlipX")) > 0.5f, get(find("gyroFlipY")) > 0.5f, get(find("gyroDead")));
        // Style flags for the overlay
        int permMode = Math.round(val("permMode"));
        // Packs style flags as bits. permMode 0 (Off) sets both bits 11 and 12; 1 sets neither; 2
        // sets bit 12; 3 sets bit 11. Game style adds bit 0, vibration off adds bit 8 and the
        // cheat button adds bit 9. The defaults give 1.
        int extMask = (permMode == 1 || permMode == 3 ? 0 : 1 << 12)
                | (val("spy") > 0.5f ? 1 : 0)
                | (val("vibration") > 0.5f ? 0 : 1 << 8)
                | (permMode == 1 || permMode == 2 ? 0 : 1 << 11)
                | (val("cheatBtn") > 0.5f ? 1 << 9 : 0);
        // The button mask goes to the overlay as stored, with the same fallback as get.
        int buttonMask = prefs.getInt("mask", 0x03CFFEFF);
        TouchGamepadOverlay.setConfig(0, val("scale"), val("opacity"),
                val("swipe"), val("dead"), false, extMask, buttonMask);
        // Written to a .new file and renamed over the old one, so a reader never
        // sees a half written file.
        try {
            new File(GameDir.path() + "/overlay").mkdirs();
            File dest = new File(GameDir.path() + "/overlay/port_settings.txt");
            File tmp = new File(dest.getPath() + ".new");
            FileWriter w = new FileWriter(tmp);
            // Writes the plain keys first: render_h is 0 for Native, and fps_limit clamps the
            // index to 0..3 before mapping it to 30/40/50/60.
            w.write("pad_look=" + val("padLook") + '\n' + "pad_dead=" + val("padDead") + '\n'
                    + "swipe=" + val("swipe") + '\n' + "invert_y=" + (val("invert") > 0.5f ? 1 : 0) + '\n'
                    + "render_h=" + renderHeight(Math.round(val("renderRes"))) + '\n'
                    + "hud_scale=1" + '\n'
                    + "fps_limit=" + (new int[] { 30, 40, 50, 60 })[Math.max(0, Math.min(3, Math.round(val("fpsLimit"))))] + '\n');
            // Every item of every list, GAMEPAD included, is dumped as "ui.key=float";
            // seedFromFile and fileSetting read these lines back.
            for (Item[] tab : new Item[][] { TOUCH, BUTTONS, GRAPHICS, AIM, GAMEPAD })
                for (Item it : tab)
                    w.write("ui." + it.key + "=" + get(it) + '\n');
            w.write("ui.lang=" + (isRussian() ? 1 : 0) + '\n');
            // gfxPreset and gfxHash are written only once a gfxHash is stored.
            w.write("ui.gfxSet=" + prefs.getFloat("gfxSet", 0f) + '\n'
                    + "ui.gfxLock=" + prefs.getFloat("gfxLock", 0f) + '\n'
                    + "ui.presetInit=" + prefs.getFloat("presetInit", 0f)
                    + (prefs.contains("gfxHash")
                        ? ("\nui.gfxPreset=" + prefs.getFloat("gfxPreset", 0f)
                            + "\nui.gfxHash=" + prefs.getFloat("gfxHash", 0f)) : "") + '\n');
            w.close();
            // A failure anywhere before this point leaves the previous port_settings.txt in place.
            Os.rename(tmp.getPath(), dest.getPath());
        } catch (Exception e) {
        }
    }

    // First-run migration: copy the values from port_settings.txt into the prefs
    private void seedFromFile() {
        // The reverse of apply's dump, run once by the constructor; it only reads "ui." lines.
        File src = new File(GameDir.path() + "/overlay/port_settings.txt");
        if (!src.isFile()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(src))) {
            HashMap<String, Float> seed = new HashMap<>();
            String line;
            while ((line = r.readLine()) != null) {
                int eq = line.indexOf('=');
                // The plain lines such as pad_look, and any line without '=', are skipped.
                if (!line.startsWith("ui.") || eq < 0) continue;
                try {
                    // An unparsable value is skipped on its own, and the rest of the file is still
                    // read.
                    seed.put(line.substring(3, eq), Float.parseFloat(line.substring(eq + 1).trim()));
                } catch (NumberFormatException ignored) {}
            }
            // An empty seed leaves the version markers unset, so the constructor's migrations run
            // as for a fresh install.
            if (seed.isEmpty()) return;
            SharedPreferences.Editor ed = prefs.edit();
            if (seed.get("gfxSet") != null) ed.putFloat("gfxSet", seed.get("gfxSet"));
            if (seed.get("presetInit") != null) ed.putFloat("presetInit", seed.get("presetInit"));
            if (seed.get("gfxPreset") != null) ed.putFloat("gfxPreset", seed.get("gfxPreset"));
            if (seed.get("gfxHash") != null) ed.putFloat("gfxHash", seed.get("gfxHash"));
            // Button bits are folded into one mask, starting from the stored one or the current
            // fallback.
            int mask = prefs.getInt("mask", 0x03CFFEFF);
            for (Item[] tab : new Item[][] { TOUCH, BUTTONS, GRAPHICS, AIM, GAMEPAD })
                for (Item it : tab) {
                    Float figure = seed.get(it.key);
                    // Ini-backed items are skipped, since their values live in EchoPatch.ini.
                    if (figure == null || it.ini) continue;
                    if (it.bit >= 0) {
                        if (figure > 0.5f) mask |= 1 << it.bit;
                        else mask &= ~(1 << it.bit);
                    } else {
                        ed.putFloat(it.key, figure);
                    }
                }
            // Marks fps_ver 1 and mask_ver 1, so the later fps steps and the bit 17 mask step
            // still run over the seeded values.
            ed.putInt("mask", mask).putInt("fps_ver", 1).putInt("mask_ver", 1).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Source by priority: a mask bit, then the ini, then its own preference key. btn17 reads bit
     * 17 of 0x03CFFEFF and gives 1.
     */
    private float get(Item item) {
        if (item.bit >= 0) return (prefs.getInt("mask", 0x03CFFEFF) >> item.bit) & 1;
        if (item.ini) return iniGet(item.key, item.def);
        return prefs.getFloat(item.key, item.def);
    }

    /**
     * Parses the whole ini on every call. The key is split at its first dot, and a missing
     * section, key or empty value, or an unparsable number, gives the fallback.
     */
    private static float iniGet(String key, float fallback) {
        int dot = key.indexOf('.');
        java.util.LinkedHashMap<String, java.util.LinkedHashMap<String, String>> sections = iniLoad();
        java.util.LinkedHashMap<String, String> section = sections.get(key.substring(0, dot));
        String value = section == null ? null : section.get(key.substring(dot + 1));
        if (value == null || value.isEmpty()) return fallback;
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return fallback;
        }
    }
}
