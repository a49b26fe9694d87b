package interaction;

import listener.OnFrameLayoutListener;

/** OnFrameLayoutListener under the name the V3 homepage's tab bar casts its host to. */
public interface ModuleClickSource extends OnFrameLayoutListener {
}
