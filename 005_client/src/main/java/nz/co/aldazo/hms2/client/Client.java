package nz.co.aldazo.hms2.client;

/**
 * Base of the messaging clients. A client runs in one of the operation modes
 * below; the mode is kept in the system profile as its text form.
 */
public abstract class Client
{
    /**
     * The operation mode of a client.
     */
    public static final class Mode
    {
        /**
         * A user is present: the client shows its windows and asks before acting.
         */
        public static final Mode ATTENDED = new Mode("ATTENDED");

        /**
         * No user is present: the client runs without asking.
         */
        public static final Mode UNATTENDED = new Mode("UNATTENDED");

        /**
         * Unattended, and started automatically when the user logs on.
         */
        public static final Mode UNATTENDED_AUTO_STARTUP = new Mode("UNATTENDED_AUTO_STARTUP");

        /**
         * Runs as an operating system service.
         */
        public static final Mode NT_SERVICE = new Mode("NT_SERVICE");

        /**
         * The order in which valueOf looks. A new mode must be added here as well.
         */
        private static final Mode[] MODES = { ATTENDED, UNATTENDED, UNATTENDED_AUTO_STARTUP, NT_SERVICE };

        private final String label;

        private Mode(String label)
        {
            // The label is the form kept in the system profile, so changing one leaves stored
            // profiles naming no mode.
            this.label = label;
        }

        /**
         * Get the mode of a text form.
         *
         * @param label The text form of the mode.
         * @return The mode, or null if the text names no mode.
         */
        public static Mode valueOf(String label)
        {
            for (Mode mode : MODES)
            {
                // Case is ignored; a null label matches no mode.
                if (mode.label.equalsIgnoreCase(label))
                {
                    return mode;
                }
            }

            return null;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }
}
