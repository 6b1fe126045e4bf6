package app.caltetor.stwrd.ui.lock

import app.caltetor.proto.v1.stwrd.BarOperator
import app.caltetor.proto.v1.stwrd.KioskPerson

/**
 * Arguments are positional, so their order must match BarOperator's constructor.
 */
fun KioskPerson.toOperator() =
    BarOperator(
        user_id,
        name,
        is_external,
        is_admin,
        keyed_hash,
    )
