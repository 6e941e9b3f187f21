/*
 * Nested holders that follow the imcc.request path: messBean wraps ImccBean, which wraps
 * RequestBean with the message's ids and numbers and a MessageBean holding content and datetime.
 * Only imgPath, sendStatus and datetime have setters; DbMessTransUtils.UpdateUserFilePath and
 * UpdateUserSendStatus change the matching columns of a row that is already stored.
 */
package chat.icloudsoft.userwebchatlib.bean;

/**
 * One chat message, as the socket's XML packet reads once turned into JSON: imcc.request.
 */
public class messBean {
    private ImccBean imcc;

    /**
     * DbMessTransUtils.AddMT calls getRequest and getMessage on this without checks, so a message
     * to be stored needs imcc, request and message all present.
     */
    public ImccBean getImcc() {
        return imcc;
    }

    public static class ImccBean {
        private RequestBean request;

        public RequestBean getRequest() {
            return request;
        }

        public static class RequestBean {
            /**
             * judgeRepeatData finds a stored duplicate by this value together with the datetime.
             */
            private String sequence;
            private String hostimnumber;
            private String custimnumber;
            /**
             * The key that UpdateUserFilePath and UpdateUserSendStatus use to find a stored row.
             */
            private String msgID;
            private MessageBean message;
            /**
             * ChatExample prints this path for image rows.
             */
            private String imgPath;
            private String positionFlag;
            private String sendStatus;

            public String getSequence() {
                return sequence;
            }

            public String getHostimnumber() {
                return hostimnumber;
            }

            public String getCustimnumber() {
                return custimnumber;
            }

            public String getmsgID() {
                return msgID;
            }

            public MessageBean getMessage() {
                return message;
            }

            public String getimgPath() {
                return imgPath;
            }

            public void setimgPath(String imgPath) {
                this.imgPath = imgPath;
            }

            public String getpositionFlag() {
                return positionFlag;
            }

            public String getsendStatus() {
                return sendStatus;
            }

            public void setsendStatus(String sendStatus) {
                this.sendStatus = sendStatus;
            }

            public static class MessageBean {
                private String content;
                /**
                 * judgeRepeatData compares the stored column with the millisecond form of a
                 * formatted time, so a stored duplicate is only found if this held that
                 * millisecond string when AddMT wrote it.
                 */
                private String datetime;

                public String getContent() {
                    return content;
                }

                public String getDatetime() {
                    return datetime;
                }

                public void setDatetime(String datetime) {
                    this.datetime = datetime;
                }
            }
        }
    }
}
