package com.dortano.offline.data.account

import com.dortano.core.model.Account
import com.dortano.core.model.Address
import com.dortano.core.network.model.AccountDTO
import com.dortano.offline.database.cache.model.AccountEntity
import io.fluidsonic.currency.Currency

/** Maps accounts between the network, the cache and the app. */
object AccountMapper {

/** Maps a cached [AccountEntity] to an [Account] domain model. */
fun toAccount(entity: AccountEntity): Account =
    Account(
        id = entity.id,
        owner = entity.ownerId,
        createdAt = entity.createdAt,
        name = entity.name,
        phoneNumber = entity.phoneNumber,
        email = entity.email,
        unit = entity.unit,
        currency = entity.currency,
        address = entity.address,
        roundingIncrement = entity.roundingIncrement,
        signatureMessage = entity.signatureMessage,
        leadsUsername = entity.leadsUsername,
        leadsPassword = entity.leadsPassword,
        leadsStoreId = entity.leadsStoreId,
        leadsAutoSubmit = entity.leadsAutoSubmit,
        cashDrawerEnabled = entity.cashDrawerEnabled,
    )

/** Maps an [AccountDTO] from the network to an [AccountEntity] for the local cache. */
fun toEntity(dto: AccountDTO): AccountEntity =
    AccountEntity(
        id = dto.id,
        ownerId = dto.owner,
        name = dto.name,
        phoneNumber = dto.phoneNumber,
        email = dto.email,
        unit = dto.unit,
        currency = Currency.forCode(dto.currency),
        address =
            Address(
                address1 = dto.address1,
                address2 = dto.address2,
                town = dto.town,
                region = dto.region,
                postcode = dto.postcode,
                country = dto.country,
            ),
        createdAt = dto.createdAt,
        roundingIncrement = dto.roundingIncrement,
        signatureMessage = dto.signatureMessage,
        leadsUsername = dto.leadsUsername,
        leadsPassword = dto.leadsPassword,
        leadsStoreId = dto.leadsStoreId,
        leadsAutoSubmit = dto.leadsAutoSubmit,
        cashDrawerEnabled = dto.cashDrawerEnabled,
    )
}
