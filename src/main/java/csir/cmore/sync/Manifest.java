package csir.cmore.sync;

/**
 * Permission name strings that the provider permissions are checked against. A constant can be
 * renamed freely, but a changed string no longer matches the declared permission. In CmoreActivity
 * this class shadows android.Manifest, which is why that code qualifies it fully.
 */
public final class Manifest {
    /**
     * Each name is the provider it guards followed by READ_ or WRITE_ and the table name. The
     * incident provider uses READ_DATABASE and WRITE_DATABASE. C2D_MESSAGE is the only one under
     * the csir.cmore.sync prefix.
     */
    public static final class permission {
        /**
         * Used for permission: C2D_MESSAGE
         */
        public static final String C2D_MESSAGE="csir.cmore.sync.permission.C2D_MESSAGE"; 

        /**
         * Used for permission: READ_CHATS
         */
        public static final String READ_CHATS="csir.cmore.ChatContentProvider.READ_CHATS"; 

        /**
         * Used for permission: READ_CHAT_MESSAGES
         */
        public static final String READ_CHAT_MESSAGES="csir.cmore.ChatMessageContentProvider.READ_CHAT_MESSAGES"; 

        /**
         * Used for permission: READ_CHAT_USERS
         */
        public static final String READ_CHAT_USERS="csir.cmore.ChatUserContentProvider.READ_CHAT_USERS"; 

        /**
         * Used for permission: READ_COMMENTS
         */
        public static final String READ_COMMENTS="csir.cmore.CommentContentProvider.READ_COMMENTS"; 

        /**
         * Used for permission: READ_DATABASE
         */
        public static final String READ_DATABASE="csir.cmore.IncidentContentProvider.READ_DATABASE"; 

        /**
         * Used for permission: READ_GEOUSERS
         */
        public static final String READ_GEOUSERS="csir.cmore.GeoUserContentProvider.READ_GEOUSERS"; 

        /**
         * Used for permission: READ_INTERESTS
         */
        public static final String READ_INTERESTS="csir.cmore.InterestContentProvider.READ_INTERESTS"; 

        /**
         * Used for permission: READ_ISSUE_MESSAGES
         */
        public static final String READ_ISSUE_MESSAGES="csir.cmore.IssueMessageContentProvider.READ_ISSUE_MESSAGES"; 

        /**
         * Used for permission: READ_MESSAGE_STEPS
         */
        public static final String READ_MESSAGE_STEPS="csir.cmore.MessageStepContentProvider.READ_MESSAGE_STEPS"; 

        /**
         * Used for permission: READ_MESSAGE_TAGS
         */
        public static final String READ_MESSAGE_TAGS="csir.cmore.MessageTagContentProvider.READ_MESSAGE_TAGS"; 

        /**
         * Used for permission: READ_NOTIFICATIONS
         */
        public static final String READ_NOTIFICATIONS="csir.cmore.NotificationContentProvider.READ_NOTIFICATIONS"; 

        /**
         * Used for permission: READ_RESOURCES
         */
        public static final String READ_RESOURCES="csir.cmore.ResourceContentProvider.READ_RESOURCES"; 

        /**
         * Used for permission: READ_STATES
         */
        public static final String READ_STATES="csir.cmore.StateContentProvider.READ_STATES"; 

        /**
         * Used for permission: READ_STEPS
         */
        public static final String READ_STEPS="csir.cmore.StepContentProvider.READ_STEPS"; 

        /**
         * Used for permission: READ_TAGS
         */
        public static final String READ_TAGS="csir.cmore.TagContentProvider.READ_TAGS"; 

        /**
         * Used for permission: READ_TAG_DOMAINS
         */
        public static final String READ_TAG_DOMAINS="csir.cmore.TagDomainContentProvider.READ_TAG_DOMAINS"; 

        /**
         * Used for permission: READ_TAG_FIELDS
         */
        public static final String READ_TAG_FIELDS="csir.cmore.TagFieldContentProvider.READ_TAG_FIELDS"; 

        /**
         * Used for permission: READ_TAG_FIELD_LOOKUPS
         */
        public static final String READ_TAG_FIELD_LOOKUPS="csir.cmore.TagFieldLookupContentProvider.READ_TAG_FIELD_LOOKUPS"; 

        /**
         * Used for permission: READ_TAG_SHORTS
         */
        public static final String READ_TAG_SHORTS="csir.cmore.TagShortContentProvider.READ_TAG_SHORTS"; 

        /**
         * Used for permission: READ_TAG_VALUES
         */
        public static final String READ_TAG_VALUES="csir.cmore.TagValueContentProvider.READ_TAG_VALUES"; 

        /**
         * Used for permission: READ_USERS
         */
        public static final String READ_USERS="csir.cmore.UserContentProvider.READ_USERS"; 

        /**
         * Used for permission: READ_WORKFLOWS
         */
        public static final String READ_WORKFLOWS="csir.cmore.WorkflowContentProvider.READ_WORKFLOWS"; 

        /**
         * Used for permission: WRITE_CHATS
         */
        public static final String WRITE_CHATS="csir.cmore.ChatContentProvider.WRITE_CHATS"; 

        /**
         * Used for permission: WRITE_CHAT_MESSAGES
         */
        public static final String WRITE_CHAT_MESSAGES="csir.cmore.ChatMessageContentProvider.WRITE_CHAT_MESSAGES"; 

        /**
         * Used for permission: WRITE_CHAT_USERS
         */
        public static final String WRITE_CHAT_USERS="csir.cmore.ChatUserContentProvider.WRITE_CHAT_USERS"; 

        /**
         * Used for permission: WRITE_COMMENTS
         */
        public static final String WRITE_COMMENTS="csir.cmore.CommentContentProvider.WRITE_COMMENTS"; 

        /**
         * Used for permission: WRITE_DATABASE
         */
        public static final String WRITE_DATABASE="csir.cmore.IncidentContentProvider.WRITE_DATABASE"; 

        /**
         * Used for permission: WRITE_GEOUSERS
         */
        public static final String WRITE_GEOUSERS="csir.cmore.GeoUserContentProvider.WRITE_GEOUSERS"; 

        /**
         * Used for permission: WRITE_INTERESTS
         */
        public static final String WRITE_INTERESTS="csir.cmore.InterestContentProvider.WRITE_INTERESTS"; 

        /**
         * Used for permission: WRITE_ISSUE_MESSAGES
         */
        public static final String WRITE_ISSUE_MESSAGES="csir.cmore.IssueMessageContentProvider.WRITE_ISSUE_MESSAGES"; 

        /**
         * Used for permission: WRITE_MESSAGE_STEPS
         */
        public static final String WRITE_MESSAGE_STEPS="csir.cmore.MessageStepContentProvider.WRITE_MESSAGE_STEPS"; 

        /**
         * Used for permission: WRITE_MESSAGE_TAGS
         */
        public static final String WRITE_MESSAGE_TAGS="csir.cmore.MessageTagContentProvider.WRITE_MESSAGE_TAGS"; 

        /**
         * Used for permission: WRITE_NOTIFICATIONS
         */
        public static final String WRITE_NOTIFICATIONS="csir.cmore.NotificationContentProvider.WRITE_NOTIFICATIONS"; 

        /**
         * Used for permission: WRITE_RESOURCES
         */
        public static final String WRITE_RESOURCES="csir.cmore.ResourceContentProvider.WRITE_RESOURCES"; 

        /**
         * Used for permission: WRITE_STATES
         */
        public static final String WRITE_STATES="csir.cmore.StateContentProvider.WRITE_STATES"; 

        /**
         * Used for permission: WRITE_STEPS
         */
        public static final String WRITE_STEPS="csir.cmore.StepContentProvider.WRITE_STEPS"; 

        /**
         * Used for permission: WRITE_TAGS
         */
        public static final String WRITE_TAGS="csir.cmore.TagContentProvider.WRITE_TAGS"; 

        /**
         * Used for permission: WRITE_TAG_DOMAINS
         */
        public static final String WRITE_TAG_DOMAINS="csir.cmore.TagDomainContentProvider.WRITE_TAG_DOMAINS"; 

        /**
         * Used for permission: WRITE_TAG_FIELDS
         */
        public static final String WRITE_TAG_FIELDS="csir.cmore.TagFieldContentProvider.WRITE_TAG_FIELDS"; 

        /**
         * Used for permission: WRITE_TAG_FIELD_LOOKUPS
         */
        public static final String WRITE_TAG_FIELD_LOOKUPS="csir.cmore.TagFieldLookupContentProvider.WRITE_TAG_FIELD_LOOKUPS"; 

        /**
         * Used for permission: WRITE_TAG_SHORTS
         */
        public static final String WRITE_TAG_SHORTS="csir.cmore.TagShortContentProvider.WRITE_TAG_SHORTS"; 

        /**
         * Used for permission: WRITE_TAG_VALUES
         */
        public static final String WRITE_TAG_VALUES="csir.cmore.TagValueContentProvider.WRITE_TAG_VALUES"; 

        /**
         * Used for permission: WRITE_USERS
         */
        public static final String WRITE_USERS="csir.cmore.UserContentProvider.WRITE_USERS"; 

        /**
         * Used for permission: WRITE_WORKFLOWS
         */
        public static final String WRITE_WORKFLOWS="csir.cmore.WorkflowContentProvider.WRITE_WORKFLOWS"; 
    }
}
