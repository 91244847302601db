package rm.com.audiowave;

public final class R {
    public static final class attr {
        public static final int animateExpansion = 0x7f040028;
        public static final int chunkHeight = 0x7f04004a;
        public static final int chunkRadius = 0x7f04004b;
        public static final int chunkSpacing = 0x7f04004c;
        public static final int chunkWidth = 0x7f04004d;
        public static final int minChunkHeight = 0x7f0400ce;
        public static final int progress = 0x7f0400ec;
        public static final int waveColor = 0x7f040172;
    }
    public static final class styleable {
        public static final int[] AudioWaveView = { 0x7f040028, 0x7f04004a, 0x7f04004b, 0x7f04004c, 0x7f04004d, 0x7f0400ce, 0x7f0400ec, 0x7f040172 };
        public static final int AudioWaveView_animateExpansion = 0;
        public static final int AudioWaveView_chunkHeight = 1;
        public static final int AudioWaveView_chunkRadius = 2;
        public static final int AudioWaveView_chunkSpacing = 3;
        public static final int AudioWaveView_chunkWidth = 4;
        public static final int AudioWaveView_minChunkHeight = 5;
        public static final int AudioWaveView_progress = 6;
        public static final int AudioWaveView_waveColor = 7;
    }
}
