package dev.icerock.moko.mvvm.flow;

public final class R {
    private R() {}

    public static final class id {
        public static int view_tree_lifecycle_owner = 0x7f0900d7;
        public static int view_tree_view_model_store_owner = 0x7f0900db;

        private id() {}
    }
}
