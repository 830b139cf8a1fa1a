/*
 * Enums for audits, items, packages, shipments, user roles and ticket sorting; all but TicketSort
 * are serializable, encoded under their constant names as written.
 */
package com.dortano.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class AuditReason { PRICE_OVERRIDE, WEIGHT_OVERRIDE, VOIDED, OTHER }

@Serializable
enum class ItemType { COMMODITY, ROUNDING_ADJUSTMENT }

@Serializable
enum class PackageType { BOX, BALE, TRAILER, CONTAINER }

@Serializable
enum class ShipmentStatus { DRAFT, IN_TRANSIT, DELIVERED, COMPLETED, LOST, CANCELLED }

@Serializable
enum class UserRole { ADMIN, MANAGER, WEIGHMASTER, CASHIER }

enum class TicketSort { DATE_NEWEST, DATE_OLDEST, TOTAL_HIGHEST, TOTAL_LOWEST }
