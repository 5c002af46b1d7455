package eltabex.android.app

object ResourceIds {
    object Id {
        val giftCardAmount = R.id.gift_card_amount
    }
}
