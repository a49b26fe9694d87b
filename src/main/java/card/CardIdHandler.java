package card;

/**
 * Gets the id of a card that NFClibs.CardReaderFragment read (the card's UID as hex, its first four
 * bytes in reverse order, e.g. "c3b2a104"). The reader calls handleCardId on its own thread; the
 * screens take it under the name they implement, each default hands on to the next.
 */
public interface CardIdHandler {

    default void handleCardId(String cardId) {
        onScanCode(cardId);
    }

    default void onScanCode(String cardId) {
        onCardRead(cardId);
    }

    default void onCardRead(String cardId) {
    }
}
