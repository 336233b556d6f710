/*
 * Declares only nested listener interfaces and no player methods, so implementing it requires
 * nothing further.
 */
package tv.danmaku.ijk.media.player;

import java.util.List;

/**
 * Stand-in for the native video player library's player interface: the listener types that
 * com.netease.neox.CCPlayer implements.
 */
public interface IMediaPlayer {
    interface onGetVbrListListener {
        void setVbrList(List<String> vbrList, String currentVbr);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnRequestUpdateTexture {
        void onRequestUpdateTexture();
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnTimedTextListener {
        void onTimedText(IMediaPlayer mp, String text);
    }

    interface onReportStatics {
        void reportHttpStatics(String statics);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface onNotifyIsFreeStreamListener {
        void notifyIsFreeStream(int isFreeStream);
    }
}
