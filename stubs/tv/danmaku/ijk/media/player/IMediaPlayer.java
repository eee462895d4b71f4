package tv.danmaku.ijk.media.player;

/**
 * Stand-in for the ijkplayer media player type (not served by any registry) that the vendor IoT
 * video SDK's player listener names; no player is built here.
 */
public interface IMediaPlayer {
}
