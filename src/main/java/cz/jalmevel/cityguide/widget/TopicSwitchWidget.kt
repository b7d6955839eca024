/*
 * Passes "topic_" plus the topic id to SwitchWidget, so id 7 gives "topic_7" and each topic row
 * gets its own id. A topic without a name gets an empty title.
 */
package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.preparator.SMSRegistrationTopic

/**
 * A switch row for one SMS registration topic, titled with the topic's name. The registration
 * screen finds the checked rows in its model and sends their topic ids.
 */
class TopicSwitchWidget(val topic: SMSRegistrationTopic) : SwitchWidget("topic_${topic.id}") {

    override var title: String = topic.name ?: ""

    // Java-style getter, for the callers that write getTopic().
    @JvmName("topicOf") fun getTopic(): SMSRegistrationTopic = topic
}
