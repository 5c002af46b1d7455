package ecommerce.plobalapps.shopify.buy3.model

// The checkout model classes of the buy package, under the names the order confirmation uses.
typealias Checkout = ecommerce.plobalapps.shopify.buy.model.Checkout
typealias LineItem = ecommerce.plobalapps.shopify.buy.model.LineItem
typealias Customer = ecommerce.plobalapps.shopify.buy.model.Customer
typealias CartHelper = ecommerce.plobalapps.shopify.buy.model.CartHelper
typealias Discount = ecommerce.plobalapps.shopify.buy.model.WebDiscount
