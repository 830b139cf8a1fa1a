/*
 * Builds TicketAuditRepository for the Metro dependency graph, either from providers that are
 * resolved when invoke runs or directly from instances that already exist.
 */
package com.dortano.offline.data.audit

import com.dortano.core.data.ChangeRecorder
import com.dortano.offline.database.cache.dao.TicketAuditDao
import dev.zacsweers.metro.Provider
import dev.zacsweers.metro.internal.Factory

/** Factory creating [TicketAuditRepository] from the providers of its dependencies. */
class TicketAuditRepositoryFactory private constructor(
    private val daoProvider: Provider<TicketAuditDao>,
    private val changeSinkProvider: Provider<ChangeRecorder>,
) : Factory<TicketAuditRepository> {
    /**
     * Each call asks both providers again and returns a new repository; whether the DAO and the
     * recorder are shared depends on the providers.
     */
    override fun invoke(): TicketAuditRepository = TicketAuditRepository(
        dao = daoProvider(),
        changeSink = changeSinkProvider(),
    )

    /**
     * The constructor is private, so code outside can get a factory or a repository only through
     * these two functions.
     */
    companion object {
        // Only stores the providers; nothing is resolved until invoke.
        @JvmStatic
        fun createFromProviders(
            daoProvider: Provider<TicketAuditDao>,
            changeSinkProvider: Provider<ChangeRecorder>,
        ): TicketAuditRepositoryFactory = TicketAuditRepositoryFactory(daoProvider, changeSinkProvider)

        // Skips the providers and returns a repository rather than a factory.
        @JvmStatic
        fun createDirect(
            dao: TicketAuditDao,
            changeSink: ChangeRecorder,
        ): TicketAuditRepository = TicketAuditRepository(dao, changeSink)
    }
}
