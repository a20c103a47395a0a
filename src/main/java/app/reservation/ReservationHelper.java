package app.reservation;

/**
 * Reservation helper that DatabaseSetup creates while it writes the default configuration. The
 * tree calls no member of it, so it holds none.
 */
public class ReservationHelper {
}
