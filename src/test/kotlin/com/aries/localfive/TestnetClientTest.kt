/*
 * Tests TestnetClient against a TestnetNodes stub that serves btc, xrpl, tron, sepolia and bsc
 * routes. It checks balance formatting per network and error results when offline. It also checks
 * EVM transfer preparation with input, balance and chain-id checks, and that a signed transfer
 * from a new wallet is broadcast and moves funds.
 */
package com.aries.localfive

import com.aries.localfive.WalletRepositoryTest.Companion.PHRASE
import com.aries.localfive.WalletRepositoryTest.Companion.RECIPIENT
import com.aries.localfive.stubs.TestnetNodes
import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TestnetClientTest {
    private val nodes = TestnetNodes()
    /**
     * The URLs are passed in the order btc, xrpl, tron, sepolia, bsc.
     */
    private val client = nodes.baseUrl.let { TestnetClient("$it/btc", "$it/xrpl", "$it/tron", "$it/sepolia", "$it/bsc") }
    private val engine = WalletEngine()
    private val accounts = engine.deriveAccounts(PHRASE)
    /**
     * The same derived address is funded on both sepolia and bsc.
     */
    private val eth = accounts[1]

    @After
    fun stop() = nodes.close()

    private fun message(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    @Test
    fun fetchesBalancesOfEachNetwork() {
        nodes.fund("btc", accounts[0].address, BigInteger.valueOf(150_000))
        nodes.fund("sepolia", eth.address, BigInteger("1234567891234567891"))
        nodes.fund("bsc", eth.address, BigInteger.TEN.pow(17))
        nodes.fund("xrpl", accounts[4].address, BigInteger.valueOf(25_000_000))
        // 150_000 base units show as 0.0015 tBTC, and 10^17 wei as 0.1 tBNB. 25_000_000 shows as
        // 25 XRP, and 1234567891234567891 wei as 1.23456789. The unfunded Tron account shows 0.
        assertEquals(
            listOf("0.0015 tBTC", "1.23456789 Sepolia ETH", "0.1 tBNB", "0 TRX", "25 XRP"),
            accounts.map { client.fetchBalance(it).amount },
        )
        assertEquals("0 XRP", client.fetchBalance(accounts[4].copy(address = RECIPIENT)).amount)
        // With the nodes closed, fetchBalance does not throw: amount is null and error holds a
        // message.
        nodes.close()
        val offline = client.fetchBalance(eth)
        assertNull(offline.amount)
        assertTrue(offline.error!!.isNotBlank())
    }

    @Test
    fun preparesTransferOrSaysWhatIsWrong() {
        nodes.fund("sepolia", eth.address, BigInteger.TEN.pow(16))
        val plan = client.prepareEvmTransfer(eth, RECIPIENT, " 0.005 ")
        // The padded amount is trimmed. Nonce, gas price of 2 gwei and gas limit of 21_000 come
        // from the stub.
        assertEquals(listOf("0.005", BigInteger.ZERO, BigInteger.valueOf(2_000_000_000), BigInteger.valueOf(21_000)),
            listOf(plan.amount, plan.nonce, plan.gasPriceWei, plan.gasLimit))
        // 21_000 × 2_000_000_000 wei = 42_000_000_000_000 wei, shown as 0.000042 ETH.
        assertEquals("0.000042 ETH", client.feeDisplay(plan))
        assertEquals("收款地址格式不正确", message { client.prepareEvmTransfer(eth, "0x1234", "1") })
        assertEquals("金额格式不正确", message { client.prepareEvmTransfer(eth, RECIPIENT, "1,5") })
        assertEquals("最多支持 18 位小数", message { client.prepareEvmTransfer(eth, RECIPIENT, "0.0000000000000000001") })
        // A balance of exactly 0.01 cannot cover 0.01 plus the fee.
        assertTrue(message { client.prepareEvmTransfer(eth, RECIPIENT, "0.01") }!!.startsWith("测试币余额不足：当前 0.01 Sepolia ETH"))
        val misrouted = TestnetClient(sepoliaRpcUrl = "${nodes.baseUrl}/bsc")
        // Pointing the Sepolia URL at the bsc route makes the chain-id check report 97 instead of
        // 11155111.
        assertEquals("节点 Chain ID 不匹配：期望 11155111，实际 97", message { misrouted.prepareEvmTransfer(eth, RECIPIENT, "1") })
    }

    @Test
    fun broadcastsSignedTransferOfNewWallet() {
        val repository = WalletRepository(RuntimeEnvironment.getApplication(), engine)
        val (mnemonic, created) = repository.createWallet()
        repository.saveCreatedWallet(mnemonic, created)
        val sender = created.single { it.symbol == "ETH" }
        nodes.fund("sepolia", sender.address, BigInteger.TEN.pow(18))
        val plan = client.prepareEvmTransfer(sender, RECIPIENT, "0.25")
        // The new wallet signs without a password argument.
        val result = client.broadcastEvm(plan, repository.signEvmTransfer(plan))
        assertTrue(result.explorerUrl == "https://sepolia.etherscan.io/tx/${result.transactionId}")
        assertEquals("0.25 Sepolia ETH", client.fetchBalance(eth.copy(address = RECIPIENT)).amount)
        // 1 − 0.25 − 0.000042 = 0.749958 left for the sender.
        assertEquals("0.749958 Sepolia ETH", client.fetchBalance(sender).amount)
        // After the broadcast the node reports the next nonce as 1.
        assertEquals(BigInteger.ONE, client.prepareEvmTransfer(sender, RECIPIENT, "0.25").nonce)
    }
}
