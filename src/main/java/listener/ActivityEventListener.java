package listener;

/** OnFrameLayoutListener under the name some homepage fragments cast their host to. */
public interface ActivityEventListener extends OnFrameLayoutListener {
}
