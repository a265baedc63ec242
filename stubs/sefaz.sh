#!/usr/bin/env bash
# Stand-in da SEFAZ: gera em target/sefaz as chaves e certificados (servidor, NFeCacertsCTe, A1 válido e
# A1 expirado), sobe stubs/sefaz/SefazCTe.java na porta 443, roda COMANDO e derruba o servidor.
# Uso: stubs/sefaz.sh COMANDO...   (sai com o código do COMANDO)
set -e
cd "$(dirname "$0")/.."
D=target/sefaz
rm -rf $D && mkdir -p $D
kt() { keytool -noprompt -storepass "$1" "${@:2}"; }
SAN=$(tr ' ' '\n' < stubs/sefaz/hosts | sed -n 's/^[a-z].*/dns:&/p' | paste -sd,)
kt changeit -genkeypair -keyalg RSA -alias servidor -dname CN=sefaz -ext san=$SAN -keystore $D/servidor.jks
kt changeit -exportcert -alias servidor -keystore $D/servidor.jks -file $D/servidor.cer
kt changeit -importcert -alias servidor -file $D/servidor.cer -storetype JKS -keystore $D/NFeCacertsCTe
kt senhaA1 -genkeypair -keyalg RSA -alias a1 -dname "CN=TRANSPORTADORA EXEMPLO LTDA:12345678000195" -storetype PKCS12 -keystore $D/certificado.pfx
kt senhaA1 -genkeypair -keyalg RSA -alias a1 -dname "CN=TRANSPORTADORA EXEMPLO LTDA:12345678000195" -startdate "2020/01/01 00:00:00" -validity 30 -storetype PKCS12 -keystore $D/expirado.pfx
for A in certificado expirado; do
	kt senhaA1 -exportcert -alias a1 -keystore $D/$A.pfx -file $D/$A.cer
	kt changeit -importcert -alias $A -file $D/$A.cer -storetype JKS -keystore $D/a1s.jks
done
java stubs/sefaz/SefazCTe.java $D &
PID=$!
until (exec 3<>/dev/tcp/localhost/443) 2>/dev/null; do
	kill -0 $PID
	sleep 0.5
done
"$@" && RC=0 || RC=$?
kill $PID
exit $RC
