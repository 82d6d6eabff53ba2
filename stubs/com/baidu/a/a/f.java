// Stand-in for the Baidu mobads native request parameters and their builder (shrunken names).
package com.baidu.a.a;

public class f {
    int width, height, type;

    /** Builder: a(width), b(height), c(type), a() builds. */
    public static class a_2 {
        private final f request = new f();

        public a_2 a(int width) { request.width = width; return this; }
        public a_2 b(int height) { request.height = height; return this; }
        public a_2 c(int type) { request.type = type; return this; }
        public f a() { return request; }
    }
}
