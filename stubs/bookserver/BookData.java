package bookserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The book server stand-in's data set: 60 books (30 for boys, 30 for girls) in six categories, six
 * chapters each (the first book's last chapter is vip), and one topic per category.
 */
final class BookData {

    static final class Book {
        int wid, sex, pid, sid, cat, finish, updateTime, words;
        String title, author, desc, sort;
        List<String> tags;
    }

    static final int CHAPTERS = 6, VIP_WID = 1001, VIP_ORDER = 6, BASE_TIME = 1700000000;
    static final String[][] PREFIX = {{"星河", "九天", "苍穹", "龙渊", "剑域", "万古"}, {"长安", "锦绣", "青梅", "倾城", "凤鸣", "桃花"}};
    static final String[][] SUFFIX = {{"剑歌", "战神", "神帝", "至尊", "行"}, {"月", "记", "时光", "谋", "劫"}};
    static final String[][] AUTHORS = {{"林北", "陈默", "叶孤舟", "唐七", "萧远"}, {"苏晚", "夏初", "沈清辞", "顾念", "白芷"}};
    static final String[] SORTS = {"玄幻", "都市", "悬疑", "古言", "现言", "校园"};
    static final String[][] TAGS = {{"热血", "修炼"}, {"都市", "逆袭"}, {"悬疑", "推理"}, {"古风", "宫斗"}, {"甜宠", "豪门"}, {"校园", "青春"}};
    static final String[] CHAPTER_TITLES = {"初入江湖", "风起云涌", "暗流涌动", "绝境逢生", "真相大白", "新的旅程"};
    static final String[] LINES = {
            "清晨的雾气还没有散去，远处的山峦只露出淡淡的轮廓。",
            "他握紧了手中的信，指节微微发白，却始终没有拆开。",
            "街角的小店亮着昏黄的灯，老板正低头拨着算盘。",
            "她抬起头，望向窗外飘落的细雨，心里有了决定。",
            "风从山谷里吹来，带着青草和泥土的气息。",
            "谁也没有想到，一场看似寻常的相遇，会改变所有人的命运。",
            "人群渐渐散去，只留下满地的落叶和一盏未熄的灯笼。",
            "他笑了笑，把茶杯轻轻放下，说道：“该来的总会来。”",
            "夜色深沉，城墙上的守卫换了一班又一班。",
            "她合上书页，指尖在封面上停留了很久。",
            "脚步声由远及近，门外忽然安静下来。",
            "天边露出第一缕光，新的一天开始了。"};

    final List<Book> books = new ArrayList<>();

    BookData() {
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 30; i++) {
                Book b = new Book();
                b.wid = 1001 + s * 30 + i;
                b.sex = s + 1;
                b.pid = s + 1;
                b.cat = s * 3 + (i < 22 ? 0 : i < 26 ? 1 : 2);
                b.sid = categorySid(b.cat);
                b.sort = SORTS[b.cat];
                b.tags = Arrays.asList(TAGS[b.cat]);
                b.title = PREFIX[s][i / 5] + SUFFIX[s][i % 5];
                b.author = AUTHORS[s][(i + i / 5) % 5];
                b.finish = i % 3 == 0 ? 1 : 0;
                b.desc = "《" + b.title + "》是一部" + b.sort + "小说。" + LINES[i % LINES.length];
                b.updateTime = BASE_TIME + b.wid * 60;
                for (int o = 1; o <= CHAPTERS; o++) b.words += content(b, o).length();
                books.add(b);
            }
        }
    }

    static int categorySid(int cat) {
        return (cat / 3 + 1) * 10 + cat % 3 + 1;
    }

    Book book(int wid) {
        for (Book b : books) if (b.wid == wid) return b;
        return null;
    }

    List<Book> ofSex(int sex) {
        List<Book> list = new ArrayList<>();
        for (Book b : books) if (sex == 0 || b.sex == sex) list.add(b);
        return list;
    }

    List<Book> ofCategory(int cat) {
        List<Book> list = new ArrayList<>();
        for (Book b : books) if (b.cat == cat) list.add(b);
        return list;
    }

    static int chapterId(Book b, int order) {
        return b.wid * 100 + order;
    }

    static String chapterTitle(int order) {
        return "第" + order + "章 " + CHAPTER_TITLES[(order - 1) % CHAPTER_TITLES.length];
    }

    static boolean isVip(Book b, int order) {
        return b.wid == VIP_WID && order == VIP_ORDER;
    }

    /** Plain text, paragraphs separated by '\n'. */
    static String content(Book b, int order) {
        StringBuilder sb = new StringBuilder("《" + b.title + "》" + chapterTitle(order) + "。");
        for (int p = 0; p < 14; p++) {
            sb.append(p == 0 ? "" : "\n").append(LINES[(b.wid + order * 5 + p) % LINES.length])
                    .append(LINES[(b.wid * 3 + order + p * 7) % LINES.length]);
        }
        return sb.toString();
    }
}
