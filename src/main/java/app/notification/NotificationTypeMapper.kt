/*
 * Turns an EventModel into an EventType in two steps: the category picks a mapper for one domain,
 * then the numeric code picks the event inside it. Appointment codes and customer code 12 also
 * depend on isFromBookingPage. Any unmatched category or code, a null code included, gives
 * EventType.Unknown.
 */
package app.notification

class NotificationTypeMapper {

    private fun mapServiceEvent(code: Int?): EventType =
        when (code) {
            9 -> EventType.ServiceCreated
            10 -> EventType.ServiceEdited
            11 -> EventType.ServiceDeleted
            else -> EventType.Unknown
        }

    private fun mapPaymentEvent(code: Int?): EventType =
        when (code) {
            15 -> EventType.PaymentSuccess
            16 -> EventType.PaymentFailure
            else -> EventType.Unknown
        }

    private fun mapStaffEvent(code: Int?): EventType =
        when (code) {
            4 -> EventType.StaffCreated
            5 -> EventType.StaffEdited
            6 -> EventType.StaffDeleted
            7 -> EventType.StaffAccepted
            8 -> EventType.StaffOnLeave
            else -> EventType.Unknown
        }

    /**
     * Codes 1 to 3 each have a booking-page variant; for example, code 2 with fromBookingPage true
     * gives AppointmentRescheduledFromBookingPage.
     */
    private fun mapAppointmentEvent(
        code: Int?,
        fromBookingPage: Boolean
    ): EventType =
        when (code) {
            1 ->
                if (fromBookingPage)
                    EventType.AppointmentAddedFromBookingPage
                else
                    EventType.AppointmentAdded

            2 ->
                if (fromBookingPage)
                    EventType.AppointmentRescheduledFromBookingPage
                else
                    EventType.AppointmentRescheduled

            3 ->
                if (fromBookingPage)
                    EventType.AppointmentCancelledFromBookingPage
                else
                    EventType.AppointmentCancelled

            else -> EventType.Unknown
        }

    /**
     * Only code 12 depends on fromBookingPage; edits and deletions map the same way either way.
     */
    private fun mapCustomerEvent(
        code: Int?,
        fromBookingPage: Boolean
    ): EventType =
        when (code) {
            12 ->
                if (fromBookingPage)
                    EventType.CustomerAddedFromBooking
                else
                    EventType.CustomerCreated

            13 -> EventType.CustomerEdited
            14 -> EventType.CustomerDeleted
            else -> EventType.Unknown
        }

    /**
     * The category must match exactly, letter case included, so "service" with code 9 gives
     * Unknown rather than ServiceCreated.
     */
    fun map(model: EventModel): EventType =
        when (model.category) {
            "SERVICE" -> mapServiceEvent(model.code)
            "PAYMENT" -> mapPaymentEvent(model.code)
            "STAFF" -> mapStaffEvent(model.code)
            "APPOINTMENT" ->
                mapAppointmentEvent(
                    model.code,
                    model.isFromBookingPage
                )
            "CUSTOMER" ->
                mapCustomerEvent(
                    model.code,
                    model.isFromBookingPage
                )
            else -> EventType.Unknown
        }
}
