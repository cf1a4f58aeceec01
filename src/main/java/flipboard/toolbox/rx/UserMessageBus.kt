package flipboard.toolbox.rx

import flipboard.service.User
import flipboard.toolbox.event.Channel

/** The user's message stream: what the user did to items (muted, off topic, ...). */
class UserMessageBus : Channel<User.UserItemActionMessage>()
